/*
 * Reads a pipeline description from a stream, choosing JSON or XML by the path suffix, and writes
 * one back in the format named by JSON_EXT or XML_EXT. Both directions delegate the tag work to
 * PipelineRW.
 */
package com.ixledex.serialize;

import com.ixledex.io.JsonTagParser;
import com.ixledex.io.Stream;
import com.ixledex.io.XmlTagParser;
import com.ixledex.pipeline.Pipeline;

import java.io.IOException;
import java.io.OutputStream;

public class PipelineIO {
    public static final String JSON_EXT = "pipeline.json";
    private boolean writeDefaultValues;
    private final Pipeline pipeline;
    public static final String XML_EXT = "pipeline.xml";

    public PipelineIO(Pipeline pipeline) {
        this.writeDefaultValues = false;
        this.pipeline = pipeline;
    }

    public static PipelineIO read(Stream stream) throws IOException {
        PipelineRW rw = new PipelineRW();

        try {
            // The suffix check ignores case. Any path not ending in pipeline.json, including
            // XML_EXT paths and unrelated names, goes to the XML parser.
            if (stream.getPath().toLowerCase().endsWith("pipeline.json")) {
                JsonTagParser.parse(rw, stream.open());
            } else {
                XmlTagParser.parse(rw, stream.open());
            }
        } finally {
            // Runs even when parsing throws, so the stream is closed on both success and failure.
            stream.close();
        }

        return rw.get();
    }

    public final Pipeline get() {
        return this.pipeline;
    }

    public final boolean isWriteDefaultValues() {
        return this.writeDefaultValues;
    }

    public final void setWriteDefaultValues(boolean writeDefaultValues) {
        this.writeDefaultValues = writeDefaultValues;
    }

    public void write(OutputStream stream, String format) throws IOException {
        boolean xml;
        // The format must equal one of the two suffix constants exactly, in the same case;
        // anything else is rejected.
        if ("pipeline.xml".equals(format)) {
            xml = true;
        } else {
            if (!"pipeline.json".equals(format)) {
                throw new IllegalArgumentException("Bad format: " + format);
            }

            xml = false;
        }

        PipelineRW.writePipeline(stream, xml, this.pipeline);
    }
}
