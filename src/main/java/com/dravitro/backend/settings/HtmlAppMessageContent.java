package com.dravitro.backend.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of an AppMessageContent that consists of HTML page blended with a javascript component
 */
public class HtmlAppMessageContent extends AppMessageContent {

    /**
     * Gson fills the annotated fields from the message JSON, while contentScripts,
     * contentMainScript, contentVars and container are overwritten from the content object each
     * time build() runs.
     */
    public static class Builder extends AppMessageContent.Builder {

        @SerializedName("title")
        public String title;

        @SerializedName("files")
        public String[] files;

        @SerializedName("content")
        public JsonObject content;

        @SerializedName("version")
        public String version;

        @SerializedName("container")
        public String container;

        public List<String> contentScripts;

        public String contentMainScript;

        public Map<String, String> contentVars;

        public Builder() {
        }

        /**
         * Copies title, files, scripts, main script, variables and version from an existing
         * message; content, container, type and id are left unset.
         */
        public Builder(HtmlAppMessageContent message) {
            this.title = message.title;
            // Converts the list to an array because build() wraps the array back into a list with
            // Arrays.asList.
            this.files = message.files.toArray(new String[message.files.size()]);
            this.contentScripts = message.contentScripts;
            this.contentMainScript = message.contentMainScript;
            this.contentVars = message.contentVars;
            this.version = message.version;
        }

        /**
         * Requires content to be non-null. Each key is optional: a missing main or container
         * yields null, missing scripts yields an empty list, and missing vars yields an empty map.
         */
        private void parseContent() {
            contentMainScript = content.has(JsonKeys.MAIN) ? content.get(JsonKeys.MAIN).getAsString() : null;
            container = content.has(JsonKeys.CONTAINER) ? content.get(JsonKeys.CONTAINER).getAsString() : null;
            final JsonElement scriptsEl = content.has(JsonKeys.SCRIPTS) ? content.get(JsonKeys.SCRIPTS)
                    : null;
            final JsonArray scripts = scriptsEl != null ? scriptsEl.getAsJsonArray() : null;
            contentScripts = new ArrayList<>();
            if (scripts != null && scripts.size() > 0) {
                for (int i = 0 ; i < scripts.size();i++) {
                    String script = scripts.get(i).getAsString();
                    contentScripts.add(script);
                }
            }

            contentVars = new HashMap<>();
            final JsonObject variables = content.has(JsonKeys.VARS) ? content.get(JsonKeys.VARS).getAsJsonObject() : null;
            if(variables != null) {
                Set<Map.Entry<String, JsonElement>> vars = variables.entrySet();
                for(Map.Entry<String, JsonElement> var : vars) {
                    String varName = var.getKey();
                    // JsonElement.toString gives JSON text, so a string keeps its quotes: the
                    // string hi becomes "hi" and the number 3 becomes 3. genVarsBlock can then
                    // paste the value as a JavaScript literal.
                    String varValue = var.getValue().toString();
                    contentVars.put(varName, varValue);
                }
            }
        }

        /**
         * parse the json data and populate the html message content object
         */
        @Override
        public HtmlAppMessageContent build() {
            // Arrays.asList needs files to be non-null and returns a fixed-size list backed by
            // that array.
            parseContent();
            return new HtmlAppMessageContent(type, id, title, Arrays.asList(files), contentScripts, contentMainScript, contentVars, version, container);
        }
    }

    /**
     * Keys read inside the nested content object, not at the top level of the message JSON.
     */
    public interface JsonKeys extends AppMessageContent.JsonKeys {

        String MAIN = "main";
        String SCRIPTS = "scripts";
        String CONTAINER = "container";
        String VARS = "vars";
    }

    /**
     * Name of the subdirectory under the storage root that holds every message's directory.
     */
    public static final String FILE_DIR = "app_message_content";
    /**
     * For id promo and version 3, this gives the directory promo_v3, and the format below gives
     * the file promo_v3.html.
     */
    public static final String IDENTITY_STRING_FORMAT = "%s_v%s";
    public static final String HTML_FILE_FORMAT = "%s_v%s.html";
    /**
     * Same value the base class CREATOR switches on to build this subclass from a parcel.
     */
    public static final String TYPE = "page";

    public final String title;
    public final List<String> files;
    public final List<String> contentScripts;
    public final String contentMainScript;
    public final Map<String, String> contentVars;
    public final String version;
    public final String container;

    private HtmlAppMessageContent(String type, String id, String title, List<String> files, List<String> contentScripts, String contentMainScript, Map<String, String> contentVars, String version, String container) {
        super(type, id);
        this.title = title;
        this.files = files;
        this.contentScripts = contentScripts;
        this.contentMainScript = contentMainScript;
        this.contentVars = contentVars;
        this.version = version;
        this.container = container;
    }

    /**
     * Called by AppMessageContent's CREATOR after it has already read type and id. The rest is
     * read in the same order writeToParcel writes it.
     */
    protected HtmlAppMessageContent(String type, String id, Parcel in) {
        super(type, id);
        this.title = in.readString();
        this.files = new ArrayList<>();
        in.readStringList(this.files);
        this.contentScripts = new ArrayList<>();
        in.readStringList(this.contentScripts);
        this.contentMainScript = in.readString();
        this.contentVars = new HashMap<>();
        in.readMap(contentVars, ClassLoader.getSystemClassLoader());
        this.version = in.readString();
        this.container = in.readString();
    }

    /**
     * Called by this class's own CREATOR. The super(in) call reads type and id from the parcel
     * first.
     */
    protected HtmlAppMessageContent(Parcel in) {
        super(in);
        this.title = in.readString();
        this.files = new ArrayList<>();
        in.readStringList(this.files);
        this.contentScripts = new ArrayList<>();
        in.readStringList(this.contentScripts);
        this.contentMainScript = in.readString();
        this.contentVars = new HashMap<>();
        in.readMap(this.contentVars, ClassLoader.getSystemClassLoader());
        this.version = in.readString();
        this.container = in.readString();
    }

    /**
     * Because the version is part of the name, a new version of the same message maps to a
     * different directory and merged file.
     */
    public static String getIdentityString(HtmlAppMessageContent content) {
        //identity should be based on id and version
        return String.format(Locale.getDefault(), IDENTITY_STRING_FORMAT, content.id, content.version);
    }

    public static String getHtmlFileName(HtmlAppMessageContent content) {
        return String.format(Locale.getDefault(), HTML_FILE_FORMAT, content.id, content.version);
    }

    public static String buildUri(Context context, HtmlAppMessageContent content, String filename) {
        final StringBuilder sb = new StringBuilder();
        sb.append("file://");

        final File messageDir = new File(getFilesDir(context, content), filename);
        sb.append(messageDir.getAbsolutePath());
        return sb.toString();
    }

    public static File getFilesDir(Context context, HtmlAppMessageContent content) {
        return new File(getRootDir(context), getIdentityString(content));
    }

    /**
     * Uses the app's external files directory when external storage is mounted, and the internal
     * files directory otherwise. Both cases append FILE_DIR.
     */
    public static File getRootDir(Context context) {
        // First try external storage
        File dir;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dir = context.getExternalFilesDir(null);
        } else {
            // Fall back on internal storage
            dir = context.getFilesDir();
        }
        return new File(dir, FILE_DIR);
    }

    /**
     * Does nothing when the checkpoint has no activity. The URI points at the merged file name
     * without checking that the file exists.
     */
    @Override
    public void show(String identity, AbstractUiCheckpointEvent checkpoint, BackendUiCallback.ActionListener snoozePositiveButtonListener, BackendUiCallback.ActionListener snoozeNegativeButtonListener) {
        final Activity activity = checkpoint.getActivity();
        if (activity != null) {
            final BackendUiCallback.HtmlAppMsgBundle bundle = new BackendUiCallback.HtmlAppMsgBundle(identity,
                    buildUri(activity, this, HtmlAppMessageContent.getHtmlFileName(this)));
            checkpoint.getUiCallback().showAppMsg(bundle);
        }
    }

    /**
     * Field order here must match both parcel constructors. The base call writes type and id
     * first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeStringList(files);
        dest.writeStringList(contentScripts);
        dest.writeString(contentMainScript);
        dest.writeMap(contentVars);
        dest.writeString(version);
        dest.writeString(container);
    }

    /**
     * Reads the full parcel, including type and id, through the Parcel-only constructor.
     */
    public static final Parcelable.Creator<HtmlAppMessageContent> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Parcelable.Creator<HtmlAppMessageContent> {

        public HtmlAppMessageContent createFromParcel(Parcel in) {
            return new HtmlAppMessageContent(in);
        }

        public HtmlAppMessageContent[] newArray(int size) {
            return new HtmlAppMessageContent[size];
        }
    }

    /**
     * Prints only the id, not the content fields.
     */
    @Override
    public String toString() {
        return "AppMessageContent{" +
                "id='" + id + '\'' +
                '}';
    }

    /**
     * Compares only content fields, not type or id. Title, version and container are dereferenced
     * directly, so this assumes they are non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HtmlAppMessageContent)) return false;

        HtmlAppMessageContent that = (HtmlAppMessageContent) o;

        final boolean contentMainScriptEqual = contentMainScript != null ? contentMainScript.equals(that.contentMainScript) : that.contentMainScript == null;
        if (!contentMainScriptEqual) return false;
        final boolean contentScriptsEqual = contentScripts != null ? contentScripts.equals(that.contentScripts) : that.contentScripts == null;
        if (!contentScriptsEqual) return false;
        final boolean contentVarsEqual = contentVars != null ? contentVars.equals(that.contentVars) : that.contentVars == null;
        if (!contentVarsEqual) return false;
        final boolean filesEqual = files != null ? files.equals(that.files) : that.files == null;
        if (!filesEqual) return false;
        if (!title.equals(that.title)) return false;
        if (!version.equals(that.version)) return false;
        return container.equals(that.container);

    }

    /**
     * Uses the same fields as equals, so equal objects produce equal hashes.
     */
    @Override
    public int hashCode() {
        int result = title.hashCode();
        result = 31 * result + (files != null ? files.hashCode() : 0);
        result = 31 * result + (contentScripts != null ? contentScripts.hashCode() : 0);
        result = 31 * result + (contentMainScript != null ? contentMainScript.hashCode() : 0);
        result = 31 * result + (contentVars != null ? contentVars.hashCode() : 0);
        result = 31 * result + version.hashCode();
        result = 31 * result + container.hashCode();
        return result;
    }

    /**
     * Help class that will download resources needed by the message from the URLs defined in the message json
     */
    public static class ResourceDownloader extends com.dravitro.backend.util.ResourceDownloader {

        /**
         * Literal markers in the container HTML that generateHtmlBanner replaces with generated
         * script blocks.
         */
        private static final String PLACEHOLDER_SCRIPTS = "<!-- SCRIPTS -->";
        private static final String PLACEHOLDER_VARS = "<!-- VARS -->";
        private static final String PLACEHOLDER_MAIN = "<!-- MAIN -->";

        public ResourceDownloader(File loadDir) {
            super(loadDir);
        }

        /**
         * Keeps the text after the last slash: scripts/lib/app.js becomes app.js. With no slash,
         * lastIndexOf returns -1 and the whole string is kept.
         */
        private static String getRelativePath(String absolutePath){
            return absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
        }

        /**
         * IOExceptions are logged and not rethrown, so callers cannot tell whether loading worked.
         */
        public void load(HtmlAppMessageContent content) {
            try {
                loadResources(content);
            } catch (IOException e) {
                Log.e(null, null, e);
            }
        }

        private void loadResources(HtmlAppMessageContent content) throws IOException {
            // Sets the download target from the identity string before any resource is loaded, so
            // each id and version gets its own directory.
            setDir(getIdentityString(content));

            // The &= operator always evaluates loadResource, so every resource is still attempted
            // after an earlier one fails. The merge runs only if all of them returned true.
            boolean result = true;
            //load html container
            result &= loadResource(content.container);

            //load scripts
            for (String script : content.contentScripts) {
                result &= loadResource(script);
            }

            //load files
            for (String file : content.files) {
                result &= loadResource(file);
            }

            // merge content
            if(result){
                completeLoad(content);
            }
        }

        private void completeLoad(HtmlAppMessageContent content){
            // The merged file goes into the load directory under the id and version name, so it
            // matches what buildUri points to when the directories agree.
            File parsedFile = new File(getLoadDir(), getHtmlFileName(content));
            // An existing merged file is kept, so each id and version is merged only once.
            if(!parsedFile.exists()){
                //replace in container
                CharSequence htmlContents = generateHtmlBanner(content);
                // A null result means the container could not be read, so no partial file is
                // written.
                if (htmlContents == null) {
                    return;
                }
                try {
                    // getBytes uses the platform default charset to encode the merged page.
                    saveToFile(parsedFile, -1L, new ByteArrayInputStream(htmlContents.toString().getBytes()));
                } catch (IOException e) {
                    Log.e(null, null, e);
                }
            }
        }

        /**
         * Reads the container file from the load directory line by line, then swaps each
         * placeholder for its generated block.
         */
        private CharSequence generateHtmlBanner(HtmlAppMessageContent content){
            final String scripts = genScriptsBlock(content.contentScripts);
            final String vars = genVarsBlock(content.contentVars);
            final String mainScript = genMainScriptBlock(content);

            StringBuilder text = new StringBuilder();
            String line;
            BufferedReader reader = null;

            try {
                // On IOException null is returned, so no merged file is saved.
                // readLine() drops line terminators, so each line is followed by a newline.
                File container = new File(getLoadDir(), getFilename(content.container));
                reader = new BufferedReader(new FileReader(container));

                while(( line = reader.readLine()) != null)
                {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (reader != null) {
                    try {
                        // Closes the reader on both paths; a failure to close is ignored because
                        // the text has already been read or the method is returning null.
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // String.replace replaces every occurrence, so a placeholder that appears twice is
            // filled twice.
            return text.toString().replace(PLACEHOLDER_MAIN, mainScript)
                    .replace(PLACEHOLDER_SCRIPTS, scripts)
                    .replace(PLACEHOLDER_VARS, vars);
        }

        private String genMainScriptBlock(HtmlAppMessageContent content){
            return "<script>" + content.contentMainScript + "</script>\n";
        }

        /**
         * Example: the map count=3, label="Hi" gives <script>var count = 3; var label =
         * "Hi";</script>, each var on its own line. HashMap order decides the order of the var
         * lines. An empty map yields an empty script tag.
         */
        private String genVarsBlock(Map<String, String> varsMap) {
            final StringBuilder scripts = new StringBuilder();
            scripts.append("<script>");
            Set<Map.Entry<String, String>> vars = varsMap.entrySet();
            for(Map.Entry<String, String> var : vars) {
                String varName = var.getKey();
                String value = var.getValue();
                scripts.append("var ").append(varName).append(" = ").append(value).append(";\n");
            }
            scripts.append("</script>\n");
            return scripts.toString();
        }

        /**
         * Emits one script tag per entry, using only the file name as src, so the page loads
         * scripts relative to its own directory. An empty list yields an empty string.
         */
        private String genScriptsBlock(List<String> fileList){
            final StringBuilder scripts = new StringBuilder();
            for (String file : fileList) {
                scripts.append("\t\t<script \n src=\"").append(getRelativePath(file)).append("\"></script>\n");
            }
            return scripts.toString();
        }
    }


}
