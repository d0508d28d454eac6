/*
 * Tracks whether output sits at the start of a line and writes the indent there once, before the
 * first print on that line. println resets that flag, and the indent grows and shrinks by a fixed
 * step string.
 */
package com.dravitro.backend.util;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that starts each line with the current indent, for the dump methods.
 */
public class IndentingPrintWriter extends PrintWriter {

    private final String step;
    private String indent = "";
    private boolean lineStart = true;

    public IndentingPrintWriter(Writer writer, String step) {
        super(writer);
        this.step = step;
    }

    public void increaseIndent() {
        indent += step;
    }

    public void decreaseIndent() {
        // Clamped at zero, so an extra decrease leaves an empty indent instead of a negative
        // substring index. With step "  " and indent "  ", two calls both end at "".
        indent = indent.substring(0, Math.max(0, indent.length() - step.length()));
    }

    @Override
    public void print(String s) {
        if (lineStart) {
            super.print(indent);
            lineStart = false;
        }
        super.print(s);
    }

    @Override
    public void println() {
        super.println();
        lineStart = true;
    }

    @Override
    public void println(String s) {
        print(s);
        println();
    }

    public void printPair(String key, Object value) {
        print(key + "=" + value + " ");
    }

    public void printPairLn(String key, Object value) {
        println(key + "=" + value);
    }
}
