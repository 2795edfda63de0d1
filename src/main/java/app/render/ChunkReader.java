/*
 * Splits text from a Stream into trimmed lines and groups them into blocks. A line starting with
 * "{" opens a block that runs to a line ending in "}", and nested blocks inside it become
 * children; any other line forms a one-line block. Each line becomes a Chunk, split at its first
 * space into a keyword and a value, with its kind looked up from the keyword. Callers pull blocks
 * one at a time with readBlock, which returns null once the input ends.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ChunkReader implements Closeable
{
    Stream source;
    
    /**
     * Null after close or when setInput is given null; readLine dereferences it, so reading in
     * that state throws.
     */
    private BufferedReader reader;
    
    public ChunkReader(Stream source)
    {
        this.source = source;
        this.setInput(source.getStream());
    }
    
    /**
     * Returns null both at end of input and when the read throws an IOException, so callers see a
     * failed read as end of input.
     */
    private String readLine()
    {
        String result = null;
        try
        {
            String line = reader.readLine();
            if(line!=null) result = line.trim();
        }
        catch(IOException e)
        {
        }
        return result;
    }
    
    private ChunkBlock parseBlock(String firstLine)
    {
        ChunkBlock result = new ChunkBlock();
        String key = firstLine.substring(1).trim();
        result.lines.add(new Chunk(key));
        while(true)
        {
            String line = readLine();
            if(line==null) throw new RuntimeException("Closing bracket not found.");
            // A line that starts with "{" opens a child even when it also ends with "}".
            if(line.startsWith("{"))
            {
                ChunkBlock child = parseBlock(line);
                result.children.add(child);
            }
            else
                if(line.endsWith("}"))
                {
                    // Text before the brace on the closing line is kept as the last line; a bare
                    // "}" adds nothing.
                    line = line.substring(0, line.length()-1).trim();
                    if(line.length()>0)
                        result.lines.add(new Chunk(line));
                    break;//finished
                }
                else
                    result.lines.add(new Chunk(line));

        }
        
        return result;
    }
    
    public final ChunkBlock readBlock()
    {
        ChunkBlock result;
        String line = readLine();
        if(line==null)
            result = null;
        else
            if(line.startsWith("{"))
                result = parseBlock(line);
            else
            {
                result = new ChunkBlock();
                result.lines.add(new Chunk(line));
            }
        return result;
    }
    
    final void setInput(InputStream input)
    {
        if(input!=null)
        {
            this.reader = new BufferedReader(new InputStreamReader(input));
        }
        else
            this.reader = null;
    }
    
    @Override
    public final void close()
    {
        this.source.close();
        this.setInput((InputStream)null);
    }
    
    /**
     * lines holds the header at index 0, then the block's plain lines in order; nested blocks are
     * kept only in children.
     */
    static final class ChunkBlock
    {
        Array<Chunk> lines;
        Array<ChunkBlock> children;
        
        ChunkBlock(){this.lines = new Array<Chunk>(1); this.children = new Array<ChunkBlock>(1);}
        public final Chunk getLine(int index){return this.lines.get(index);}
    }
    
    
    static final class Chunk
    {
        final String keyword;
        final String value;
        
        final MotionData.LwoKeyword kind;
        
        Chunk(String line)
        {
            if(line==null)
            {
                this.keyword = null;
                this.value = null;
            }
            else
            {
                // Only a space separates keyword from value; a line without one, such as a bare
                // number, is all keyword with a null value.
                int space = line.indexOf(" ");
                if(space>0)
                {
                    this.keyword = line.substring(0, space).trim();
                    this.value = line.substring(space+1).trim();
                }
                else
                {
                    this.keyword = line;
                    this.value = null;
                }
            }
            kind = MotionData.LwoKeyword.fromString(keyword);
        }
    }
    
}
