/*
 * Reads a DXF drawing by loading a color palette from a bundled tab-separated resource, parsing
 * entities from the settings' stream with a DxfLoader, and then filling a new Drawing. The palette
 * is assigned to the loader before the document is read and converted.
 */
package com.ixledex.drawing.reader.dxf;

import com.ixledex.drawing.Drawing;
import com.ixledex.drawing.reader.DrawingReaderSettings;
import com.ixledex.drawing.reader.IDrawingReader;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Color4;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.render.DxfLoader;

/**
 * reads DXF Drawing from stream
 */
public final class DxfReader implements IDrawingReader {
    @Override
    public final boolean isSupported(DrawingReaderSettings readerSettings) {
        // The comparison ignores case, so both "DXF" and "dxf" are accepted.
        return "dxf".equalsIgnoreCase(readerSettings.getFormatExtension());
    }

    @Override
    public final Drawing read(DrawingReaderSettings readerSettings) throws IOException {
        Stream stream = readerSettings.stream;;
        readerSettings.fireStreamAccess_(stream);
        final DxfLoader loader = new DxfLoader();
        final String paletteResourceName = "/com/ixledex/drawing/reader/dxf/autoCadColorIndexTable.txt";
        Stream paletteStream = new Stream(paletteResourceName);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(paletteStream.open()));
            // There are 256 fixed slots, so a resource with fewer data lines leaves the trailing
            // entries null.
            Color4[] palette = new Color4[256];
            String currString;
            int idx = 0;
            // each non-comment line holds tab-separated r, g, b values in 0..255
            while ((currString = reader.readLine()) != null) {
                if (currString.startsWith("#"))
                    continue;
                String[] splitString = currString.split("\t");
                // Each channel is scaled to 0..1; for example, 255 gives 1.0f and 128 gives about
                // 0.502f. Alpha is always 1.0f.
                float r = ParserUtils.parseInt(splitString[0]) / 255.0f;
                float g = ParserUtils.parseInt(splitString[1]) / 255.0f;
                float b = ParserUtils.parseInt(splitString[2]) / 255.0f;
                palette[idx++] = new Color4(r, g, b, 1.0f);
            }
            loader.palette = palette;
        } finally {
            // This runs even if parsing throws.
            paletteStream.close();
        }
        InputStream inputStream = stream.open();
        try {
            loader.document = new DxfLoader.DxfDocument();
            // The raw input stream is wrapped in the loader's nested DxfReader for entity parsing.
            loader.document.readEntities(new DxfLoader.DxfReader(inputStream));
        } finally {
            // Both the opened input stream and its Stream are closed, even on failure.
            inputStream.close();
            stream.close();
        }
        Drawing result = new Drawing(readerSettings.getId());
        loader.populateDrawing(result);
        // Post-processing sees the fully populated drawing.
        readerSettings.postProcess(result);
        return result;
    }

}
