function show(text) {
    document.getElementById('text').innerHTML = text + ': ' + bundle;
}
