/*
 * Parses a bitmap-font text description (info, common, page and char lines) into per-character
 * glyph metrics, binds its single page to either a theme sprite or a texture, and measures and
 * draws text as one textured quad per visible character. The static loadFontFile fills fontData
 * and the sprite reference, and loadTexture then reads page pixels into that sprite's texture, so
 * loadFontFile must run first. render and isLoadedOrLoad queue loadTask on a worker until the task
 * reports ready. Rendering splits each packet into lines, measures it to find its start cursor,
 * and writes quads into the shared renderer batch. The static positions, texCoords and colors
 * arrays are shared by every instance.
 */
package com.ixledex.font;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.renderer.Batch;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureParam;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.format.TextureByte;
import com.ixledex.threading.Task;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import app.render.FontLoadTask;

public class BmfFont implements IFont {

	/**
	 * Page file prefix that sends the page to a theme sprite instead of an image file;
	 * loadFontFile strips it to get spriteName.
	 */
	public static final String SPRITE = "sprite:";

	/**
	 * Scratch x,y,z for the four corners of one quad, refilled and handed to the batch per
	 * character.
	 */
	private static final float[] positions = new float[12];
	/**
	 * Scratch u,v for the same four corners, in the same corner order as positions.
	 */
	private static final float[] texCoords = new float[8];
	/**
	 * One RGBA byte color per corner, filled once per packet since every quad of a packet has the
	 * same tint.
	 */
	private static final byte[] colors = new byte[8 * 2];

	// Fields
	private final FontData fontData;
	/**
	 * Source of sprite-named pages; null from the assets-only constructor, in which case a
	 * "sprite:" page makes loadFontFile throw IllegalStateException.
	 */
	private final Theme theme;
	private final AssetManager assets;
	/**
	 * True selects linear filtering and, with shader support, blended shader rendering; false
	 * selects nearest filtering and alpha testing. Both public constructors pass false.
	 */
	private final boolean useAlphaBlend;

	/**
	 * Its state alone decides isLoaded and isFailed.
	 */
	private final Task<Boolean> loadTask;
	/**
	 * Reused rectangle for each glyph's clip test in render.
	 */
	private final Area areaBuffer = new Area();

	/**
	 * After loading, texture-file pages set sprite and null spriteName; sprite pages set
	 * spriteName and leave sprite to be fetched from the theme on each render.
	 */
	private Sprite sprite;
	private String spriteName;

	// Font size management
	private int fontSizeOverride;

	// Temporary buffers
	private final FontPacket[] packetBuffer = new FontPacket[] {
			new FontPacket() };
	/**
	 * Receives measureText's result so render can anchor each packet without allocating.
	 */
	private final TextSize sizeBuffer = new TextSize(0, 0, 0, 0);
	private final Point offsetBuffer = new Point();

	/**
	 * With no theme, this font's page has to be an image file, not a "sprite:" name.
	 */
	public BmfFont(AssetManager assets, Stream source)
	{
		this(assets, null, source, false /* Use alpha mask */);
	}

	protected BmfFont(AssetManager assets, Theme theme, Stream source,
			boolean useAlphaBlend)
	{
		this.assets = assets;
		this.theme = theme;

		// Only keeps the source; nothing is parsed until loadFontFile runs.
		fontData = new FontData(source);
		// -1 means no override, so getScale and getFontSize fall back to the size read from the
		// file.
		fontSizeOverride = -1;

		this.useAlphaBlend = useAlphaBlend;

		loadTask = new FontLoadTask(this);
	}

	public BmfFont(UI ui, Stream source)
	{
		this(ui.getAssets(), ui.getTheme(), source, false /* Use alpha mask */);
	}

	/**
	 * Ratio of the wanted pixel size to the size the glyphs were made at. A positive argument
	 * beats the stored override. Example: file size 32 and fontSize 16 give 0.5. Scale is 1 when
	 * the file gave no size or neither size is positive.
	 */
	private final float getScale(int fontSize)
	{
		final int fontSizeOverride = fontSize > 0 ? fontSize : this.fontSizeOverride;
		final float scale;

		if ( (fontData.size > 0) && (fontSizeOverride > 0) )
			scale = (float)fontSizeOverride / fontData.size;
		else
			scale = 1;

		return scale;
	}

	/**
	 * Called every frame until ready, so the check keeps the running task from being queued again.
	 */
	private final void requestLoad()
	{
		if ( !loadTask.isComputing() )
			IxleDex.get()
					.requestWorker()
					.queue(loadTask);
	}

	/**
	 * Returns at once when glyphs exist, so a second call does nothing. Each line's first word
	 * picks the record kind, and key=value tokens fill fields. A token whose value fails to parse
	 * is skipped alone, leaving that field at its default. The source is closed even when parsing
	 * throws.
	 */
	public static void loadFontFile(BmfFont bmfFont) throws IOException
	{
		if ( bmfFont.fontData.glyphs != null )
			return;

		final FontData fontData = bmfFont.fontData;
		try
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(fontData.source.open()));
			String line;
			Array<Glyph> glyphs = new Array<Glyph>(256);
			// 256 null slots let codes below 256 be set without growing; codes never listed stay
			// null, and getGlyph returns null for them.
			glyphs.setSize(256);

			while ( (line = reader.readLine()) != null )
			{
				line = line.trim();
				if ( line.length() == 0 )
					continue;

				StringTokenizer tokenizer = new StringTokenizer(line);
				String type = tokenizer.nextToken();
				if ( type.equalsIgnoreCase("char") )
				{
					Glyph glyph = null;
					while ( tokenizer.hasMoreTokens() )
					{
						String token = tokenizer.nextToken();

						try
						{
							if ( token.startsWith("id=") )
							{
								int id = ParserUtils.parseInt(token.substring(3));
								// Each id= starts a new glyph that later keys on the line fill in;
								// keys before id= are dropped because glyph is still null.
								glyph = new Glyph();

								// Example: id=8364 with 256 slots grows the array to 8365.
								if ( glyphs.size() <= id )
									glyphs.setSize(id + 1);

								glyphs.set(id, glyph);
							}
							else if ( glyph != null )
							{
								if ( token.startsWith("x=") )
									glyph.texX = ParserUtils.parseInt(token.substring(2));
								else if ( token.startsWith("y=") )
									glyph.texY = ParserUtils.parseInt(token.substring(2));
								else if ( token.startsWith("width=") )
									glyph.width = ParserUtils.parseInt(token.substring(6));
								else if ( token.startsWith("height=") )
									glyph.height = ParserUtils.parseInt(token.substring(7));
								else if ( token.startsWith("xoffset=") )
									glyph.xOffset = ParserUtils.parseFloat(token.substring(8));
								else if ( token.startsWith("yoffset=") )
									glyph.yOffset = ParserUtils.parseFloat(token.substring(8));
								else if ( token.startsWith("xadvance=") )
									glyph.xAdvance = ParserUtils.parseFloat(token.substring(9));
							}
						} catch ( Exception e )
						{
						}
					}
				}
				else if ( type.equalsIgnoreCase("common") )
				{
					while ( tokenizer.hasMoreTokens() )
					{
						String token = tokenizer.nextToken();

						try
						{
							if ( token.startsWith("lineHeight=") )
								fontData.lineHeight = ParserUtils.parseInt(token.substring(11));
							else if ( token.startsWith("base=") )
								fontData.base = ParserUtils.parseInt(token.substring(5));
						} catch ( Exception e )
						{
						}
					}
				}
				else if ( type.equalsIgnoreCase("page") )
				{
					// Starting at -1 makes a page line with no parsable id fail the check below
					// too.
					int id = -1;
					String file = null;

					while ( tokenizer.hasMoreTokens() )
					{
						String token = tokenizer.nextToken();

						try
						{
							if ( token.startsWith("id=") )
								id = ParserUtils.parseInt(token.substring(3));
							else if ( token.startsWith("file=") )
							{
								file = token.substring(5);
								// A quoted name such as "a.png" becomes a.png.
								if ( file.startsWith("\"") && file.endsWith("\"") )
									file = file.substring(1, file.length() - 1);
							}
						} catch ( Exception e )
						{
						}
					}

					// Every glyph's texX and texY are read against this one page, so only id 0 is
					// accepted.
					if ( id != 0 )
						throw new IOException("Multiple page font not supported");

					fontData.pageFile = file;
				}
				else if ( type.equalsIgnoreCase("info") )
				{
					while ( tokenizer.hasMoreTokens() )
					{
						String token = tokenizer.nextToken();

						try
						{
							if ( token.startsWith("size=") )
								fontData.size = ParserUtils.parseInt(token.substring(5));
							else if ( token.startsWith("italic=") )
								fontData.italic = ParserUtils.parseInt(token.substring(7)) != 0;
							else if ( token.startsWith("bold=") )
								fontData.bold = ParserUtils.parseInt(token.substring(5)) != 0;
						} catch ( Exception e )
						{
						}
					}
				}
			}

			// Clean unused glyphs
			while ( !glyphs.isEmpty() )
			{
				// Trims trailing null slots so the array ends at the highest defined code; a file
				// with no char lines ends with an empty, non-null array, which still blocks a
				// reparse.
				int index = glyphs.size() - 1;
				Glyph last = glyphs.get(index);

				if ( last != null )
					break;

				glyphs.remove(index);
			}

			glyphs = glyphs.clone();
			fontData.glyphs = new Glyph[glyphs.size()];
			glyphs.toArray(fontData.glyphs);

		} finally
		{
			fontData.source.close();
		}

		// A "sprite:" page only records the name; any other name becomes a texture handle resolved
		// relative to the descriptor's location.
		final String pageFile = bmfFont.fontData.pageFile;
		if ( pageFile.startsWith(SPRITE) )
		{
			if ( bmfFont.theme == null )
				throw new IllegalStateException("Theme missing");

			bmfFont.spriteName = pageFile.substring(SPRITE.length());
			bmfFont.sprite = null;
		}
		else
		{
			Stream pageSource = new Stream(fontData.source.getLocation(),
					pageFile);

			// Only the handle is made here, under a "font-bmf:" key; loadTexture fills it later if
			// it is still empty.
			bmfFont.sprite = new Sprite(bmfFont.assets.textures.get("font-bmf:"
					+ pageSource.getPath()));
			bmfFont.spriteName = null;
		}
	}

	/**
	 * Works in unscaled font units and scales once at the end, truncating to int. Width is the
	 * widest line. Height is the first line's tallest ascent, plus lineHeight per later line, plus
	 * the last line's descent; fixedLine drops ascent and descent and counts lineHeight for every
	 * line. Example: two lines, lineHeight 20, ascent 14, last descent 4 give 38, or 40 with
	 * fixedLine.
	 */
	private final void measureText(TextSize textSize, Array<String> lines,
			int fontSize, boolean fixedLine, boolean spaceAtStart,
			boolean preciseSize)
	{
		float height = 0;
		float width = 0;
		float lastDescent = 0;

		final int numLines = lines.size();
		float lineAscent;
		float lineDescent;

		for ( int lineIndex = 0; lineIndex < numLines; lineIndex++ )
		{
			String line = lines.get(lineIndex);
			lineAscent = 0;
			lineDescent = 0;

			float lineWidth = 0;
			final int len = line.length();

			for ( int i = 0; i < len; i++ )
			{
				char ch = line.charAt(i);
				int numSpaces = 1;

				// A tab is measured as four space glyphs.
				if ( ch == '\t' )
				{
					// Replace tabulation by spaces
					ch = ' ';
					numSpaces = 4;
				}

				Glyph glyph = fontData.getGlyph(ch);

				if ( glyph != null )
				{
					// Add horizontal character offset
					float charWidth;

					// Inner characters count their advance. Without spaceAtStart the first
					// character drops its xOffset, as render places it flush. The last character
					// counts its drawn width where that exceeds the advance, so the ink isn't cut
					// off; the precise mode also keeps the advance when larger.
					if ( preciseSize )
					{
						if ( len == 1 )
							charWidth = MathFunc.max(glyph.width, glyph.xAdvance
									- glyph.xOffset);
						else if ( i == 0 )
							charWidth = (spaceAtStart ? glyph.xOffset
									: 0)
									+ (glyph.xAdvance - glyph.xOffset);
						else if ( i == len - 1 )
							charWidth = MathFunc.max(glyph.width,
									glyph.xAdvance);
						else
							charWidth = glyph.xAdvance;
					}
					else
					{
						// Optimistic size
						if ( len == 1 )
							charWidth = glyph.width;
						else if ( i == 0 )
							charWidth = (spaceAtStart ? glyph.xOffset
									: 0)
									+ (glyph.xAdvance - glyph.xOffset);
						else if ( i == len - 1 )
							charWidth = glyph.width + glyph.xOffset;
						else
							charWidth = glyph.xAdvance;
					}

					lineWidth += numSpaces * charWidth;

					// Resolve glyph height
					if ( glyph.height > 0 )
					{
						// Example: base 16, glyph yOffset 2 and height 18 give ascent 14 and
						// descent 2+18-16 = 4.
						lineAscent = MathFunc.max(lineAscent, fontData.base
								- glyph.yOffset);
						lineDescent = MathFunc.max(lineDescent, glyph.height
								+ glyph.yOffset - fontData.base);
					}
				}
			}

			// Add line height
			if ( lineIndex == 0 && !fixedLine )
				height += lineAscent;

			if ( lineIndex == numLines - 1 )
			{
				if ( !fixedLine )
					height += lineDescent;
			}
			else
			{
				lineDescent = lastDescent;
			}
			if ( lineIndex != 0 || fixedLine )
				height += fontData.lineHeight;

			width = MathFunc.max(width, lineWidth);
			lastDescent = lineDescent;
		}

		int underBaseLineHeight = fontData.lineHeight - fontData.base;
		float scale = getScale(fontSize);
		textSize.set((int)(width * scale),
				(int)(height * scale),
				(int)(lastDescent * scale),
				(int)(underBaseLineHeight * scale));
	}

	/**
	 * Runs only for image-file pages whose texture is still empty. The page is copied into a
	 * two-channel byte texture; an image without alpha gets its red channel copied into alpha, so
	 * the glyph shape sits in alpha while the tint comes from vertex colors.
	 */
	public static void loadTexture(BmfFont bmfFont) throws Throwable
	{
		// Load pending textures
		if ( bmfFont.spriteName == null && bmfFont.sprite != null )
		{
			final Texture texture = bmfFont.sprite.texture;

			if ( texture.get() == null )
			{
				// Select correct file
				final Stream pageStream = new Stream(
						bmfFont.fontData.source.getLocation(),
						bmfFont.fontData.pageFile);

				ITexture texConfig = TextureIO.get()
						.readTexture(pageStream);

				// Copy fully read source texture into a byte buffer
				ITexture src = texConfig;
				ITexture dst = new TextureByte(2,
						src.getWidth(), src.getHeight(), src.getDepth(), true, 1,
						1);

				TextureUtils.copy(dst, src);
				if ( !src.hasAlpha() )
					TextureUtils.copyRToA(dst, src);

				// Setup texel uniform value to white
				TextureUtils.fill(dst, 0, (byte)0xFF);
				dst.setChannelMode(TextureID.RgbMode.BlackWhite,
						bmfFont.useAlphaBlend ? TextureID.AlphaMode.AlphaBlend
								: TextureID.AlphaMode.AlphaTest);

				texConfig = dst;

				// Setup configuration
				TextureParam textureParams = new TextureParam();

				if ( bmfFont.useAlphaBlend )
				{
					// Smooth style (GL_LINEAR)
					textureParams.setMinFilter(9729);
					textureParams.setMagFilter(9729);
				}
				else
				{
					// No smooth style (GL_NEAREST)
					textureParams.setMinFilter(9728);
					textureParams.setMagFilter(9728);
				}
				// GL_CLAMP_TO_EDGE
				textureParams.setWrapS(33071);
				textureParams.setWrapT(33071);

				bmfFont.assets.textures.read(texture,
						new ITexture[] { texConfig }, textureParams);
			}
		}
	}

	/**
	 * Appends to lines without clearing it and returns the character count without newlines.
	 * Example: "ab\ncd" adds "ab" and "cd" and returns 4. Text ending in '\n' adds an empty last
	 * line only when keepTrailingLine is set; empty text adds one empty line and returns 0.
	 */
	public static final int splitLines(Array<String> lines, String text,
			boolean keepTrailingLine)
	{
		int numChars;

		// Save individual lines as buffer array
		if ( text.indexOf("\n") >= 0 )
		{
			int len = text.length();
			int start;
			int pos = 0;

			numChars = 0;

			while ( pos < len )
			{
				start = pos;
				pos = text.indexOf("\n", start);
				if ( pos < 0 )
					pos = text.length();

				String line = text.substring(start, pos);
				lines.add(line);
				numChars += line.length();

				pos++; // Ignore \n

				if ( keepTrailingLine && pos == len )
					lines.add("");
			}
		}
		else
		{
			// Avoid to create a substring object
			lines.add(text);

			numChars = text.length();
		}

		return numChars;
	}

	@Override
	public final int getFontSize()
	{
		return fontSizeOverride > 0 ? fontSizeOverride
				: fontData.size;
	}

	@Override
	public final float getHeightOverBaseLine(int fontSize)
	{
		float scale = getScale(fontSize);
		return fontData.base * scale;
	}

	@Override
	public final float getHeightUnderBaseLine(int fontSize)
	{
		float scale = getScale(fontSize);
		return (fontData.lineHeight - fontData.base) * scale;
	}

	@Override
	public final float getLineHeight(int fontSize)
	{
		float scale = getScale(fontSize);
		return fontData.lineHeight * scale;
	}

	/**
	 * optimalSize serves as both the keep-trailing-line flag and the precise-width flag; a fresh
	 * line array is made per call.
	 */
	@Override
	public final TextSize getTextSize(TextSize size, FontPacket data,
			boolean optimalSize)
	{
		Array<String> lines = new Array<String>();

		splitLines(lines, data.text, optimalSize);
		measureText(size, lines, data.fontSize, data.fixedLine, data.spaceAtStart,
				optimalSize);

		return size;
	}

	@Override
	public final boolean isBold()
	{
		return fontData.bold;
	}

	@Override
	public final boolean isFailed()
	{
		return loadTask.getState() == Task.TaskState.Failed;
	}

	@Override
	public final boolean isItalic()
	{
		return fontData.italic;
	}

	@Override
	public final boolean isLoaded()
	{
		return loadTask.getState() == Task.TaskState.Ready;
	}

	@Override
	public boolean isLoadedOrLoad()
	{
		boolean isLoaded = isLoaded();
		if ( !isLoaded )
			requestLoad();

		return isLoaded;
	}

	@Override
	public final void render(IGL igl, FontPacket data, boolean optimalSize)
	{
		// The single-packet call reuses a one-element buffer, copying data in and resetting it
		// afterwards so nothing from the caller's packet lingers.
		FontPacket packet = packetBuffer[0];

		packet.set(data);
		render(igl, packetBuffer, optimalSize);
		packet.reset();
	}

	/**
	 * Order: resolve the sprite, return if its texture isn't ready, measure each packet to set its
	 * cursor fields, return if there are no characters, then fill the batch, set GL state, draw,
	 * restore state and free the batch. Each packet's lines_ must start empty; every path past the
	 * texture check clears it.
	 */
	@Override
	public final void render(IGL igl, final Array<FontPacket> fontPackets,
			boolean optimalSize)
	{
		if ( spriteName != null )
		{
			sprite = theme.getSprite(spriteName);
		}
		else
		{
			TextureID textureID = (sprite != null) ? sprite.texture.get()
					: null;

			// Loading is requested when there is no sprite yet or its texture is empty and not
			// already pending.
			if ( sprite == null
					|| (textureID == null && !assets.textures.isPendingLoading(sprite.texture)) )
				requestLoad();
		}

		// Check if the texture is available
		Sprite sprite = this.sprite;
		TextureID textureID = (sprite != null) ? sprite.texture.get() : null;

		if ( textureID == null )
			return;

		// Count total characters for each packet
		int numPackets = fontPackets.size();
		int totalChars = 0;

		for ( int i = 0; i < numPackets; i++ )
		{
			FontPacket data = fontPackets.get(i);
			data.numChars_ = splitLines(data.lines_, data.text,
					data.spaceAtStart);

			if ( data.numChars_ > 0 )
			{
				// Store pre-computed font size
				TextSize textSize = sizeBuffer;

				measureText(textSize, data.lines_, data.fontSize,
						data.fixedLine, data.spaceAtStart, false);
				data.scale_ = getScale(data.fontSize);

				data.anchor.getTextOffset(offsetBuffer, textSize);

				data.cursorX_ = (int)(data.pos.x + offsetBuffer.x);
				// The cursor starts at the anchored position raised by base ascent, e.g. pos.y
				// 100, offset 0, base 16, scale 0.5 give 108.
				data.cursorY_ = (int)(data.pos.y + offsetBuffer.y
						+ fontData.base * data.scale_);
				data.cursorZ_ = data.pos.z;
			}

			totalChars += data.numChars_;
		}

		// Check if something must be displayed
		if ( totalChars <= 0 )
		{
			for ( int i = 0; i < numPackets; i++ )
				fontPackets.get(i).lines_.clear();
			return;
		}

		// Query GL capabilities
		boolean supportRegularRender = igl.isSupported(GLApiExt.fixedPipeline);
		boolean supportShaderRender = igl.isSupported(GLApiExt.shader);

		{
			// Compute buffer sizes
			final int numVertices = totalChars << 2;
			final int numIndices = (totalChars << 1) * 3;

			// Allocate GL buffers
			Batch batch = IxleDex.get()
					.getRenderer()
					.getBatch();

			batch.reserve(numVertices, numIndices, 4);
			batch.alloc(true, false, true);

			int index = 0;
			// Compute string transformation
			float spriteX = sprite.uStart;
			// Glyph u,v below are fractions of the sprite, mapped here into the sprite's
			// sub-rectangle of its texture.
			float spriteCu = sprite.uEnd - sprite.uStart;

			float spriteY = sprite.vStart;
			float spriteCv = sprite.vEnd - sprite.vStart;

			// Converts glyph pixel coordinates into 0..1 fractions of the sprite.
			float spriteU = 1.0f / sprite.getWidth();
			float spriteV = 1.0f / sprite.getHeight();

			for ( int i = 0; i < numPackets; i++ )
			{
				FontPacket data = fontPackets.get(i);

				final Area clip = data.clipArea;

				final boolean isFirstCharSpaceAt = data.spaceAtStart;
				float cursorX = data.cursorX_;
				int cursorY = data.cursorY_;
				final float cursorZ = data.cursorZ_;

				final float scale = data.scale_;

				// Build color data
				byte r, g, b, a;

				// The packet's float color wins; otherwise the current GL color is used.
				if ( data.color != null )
				{
					r = Color4.floatToByte(data.color[0]);
					g = Color4.floatToByte(data.color[1]);
					b = Color4.floatToByte(data.color[2]);
					a = Color4.floatToByte(data.color[3]);
				}
				else
				{
					byte[] color = igl.getGLc()
							.getColor();

					r = color[0];
					g = color[1];
					b = color[2];
					a = color[3];
				}
				colors[0] = r;
				colors[1] = g;
				colors[2] = b;
				colors[3] = a;
				colors[4] = r;
				colors[5] = g;
				colors[6] = b;
				colors[7] = a;
				colors[8] = r;
				colors[9] = g;
				colors[10] = b;
				colors[11] = a;
				colors[12] = r;
				colors[13] = g;
				colors[14] = b;
				colors[15] = a;

				int startX = (int)cursorX;
				// Lines are drawn last to first, each step raising cursorY by one scaled
				// lineHeight, so the first line ends highest.
				int lineIndex = data.lines_.size() - 1;

				while ( lineIndex >= 0 )
				{
					final String line = data.lines_.get(lineIndex);
					final int len = line.length();

					for ( int charIndex = 0; charIndex < len; charIndex++ )
					{
						char ch = line.charAt(charIndex);
						int numSpaces = 1;

						if ( ch == '\t' )
						{
							ch = ' ';
							numSpaces = 4;
						}

						Glyph glyph = fontData.getGlyph(ch);

						if ( glyph != null )
						{
							// Without spaceAtStart the first glyph drops its xOffset; the advance
							// below subtracts the same amount. Example: xAdvance 10, xOffset 2,
							// scale 1: that glyph moves the cursor 8, others 10, a tab 40.
							float offset = 0;
							if ( charIndex != 0 || isFirstCharSpaceAt )
								offset = glyph.xOffset;

							float u1 = glyph.texX * spriteU;
							float u2 = (glyph.texX + glyph.width)
									* spriteU;

							float v1 = glyph.texY * spriteV;
							float v2 = (glyph.texY + glyph.height)
									* spriteV;

							float x1 = cursorX + offset * scale;
							float x2 = x1 + glyph.width * scale;

							// The quad runs from y1 down to y2 by the scaled glyph height.
							float y1 = cursorY - glyph.yOffset * scale;
							float y2 = y1 - glyph.height * scale;

							// Spaces only move the cursor.
							if ( ch != ' ' )
							{
								// Render character
								areaBuffer.set((int)x1,
										(int)y2,
										(int)(x2 - x1),
										(int)(y1 - y2));

								boolean completeDisplayed = true;

								// Glyphs fully inside the clip draw unchanged, partly visible ones
								// are trimmed, and those entirely outside are skipped while still
								// advancing the cursor.
								if ( clip != null )
									completeDisplayed = areaBuffer.isIncludedIn(clip);

								// Clip partially visible characters
								if ( clip != null && !completeDisplayed
										&& areaBuffer.intersectWith(clip) )
								{
									final int clipX1 = clip.x;
									final int clipX2 = clip.x + clip.width;
									final int clipY1 = clip.y;
									final int clipY2 = clip.y + clip.height;

									float newX1 = MathFunc.clamp(x1, clipX1,
											clipX2);
									float newX2 = MathFunc.clamp(x2, clipX1,
											clipX2);
									float newY1 = MathFunc.clamp(y1, clipY1,
											clipY2);
									float newY2 = MathFunc.clamp(y2, clipY1,
											clipY2);

									// Texture coordinates move in proportion with the trimmed
									// edges. Example: x 10..20 with u 0.1..0.2 clipped at x 15
									// gives u 0.15 on the new left edge.
									float newU1 = u1 + (newX1 - x1)
											/ (x2 - x1)
											* (u2 - u1);
									float newU2 = u1 + (newX2 - x1)
											/ (x2 - x1)
											* (u2 - u1);
									float newV1 = v2 + (newY1 - y2)
											/ (y1 - y2)
											* (v1 - v2);
									float newV2 = v2 + (newY2 - y2)
											/ (y1 - y2)
											* (v1 - v2);

									x1 = newX1;
									x2 = newX2;
									y1 = newY1;
									y2 = newY2;
									completeDisplayed = true;
									u1 = newU1;
									u2 = newU2;
									v1 = newV1;
									v2 = newV2;
								}

								if ( completeDisplayed )
								{
									float uA = spriteX + u1 * spriteCu;
									float uB = spriteX + u2 * spriteCu;
									// V is flipped so texture rows line up with the upward y used
									// for positions.
									float vA = 1 - (spriteY + v1 * spriteCv);
									float vB = 1 - (spriteY + v2 * spriteCv);

									// 0: tl
									texCoords[0] = uA;
									texCoords[1] = vA;
									positions[0] = x1;
									positions[1] = y1;
									positions[2] = cursorZ;

									// 1: bl
									texCoords[2] = uA;
									texCoords[3] = vB;
									positions[3] = x1;
									positions[4] = y2;
									positions[5] = cursorZ;

									// 2: br
									texCoords[4] = uB;
									texCoords[5] = vB;
									positions[6] = x2;
									positions[7] = y2;
									positions[8] = cursorZ;

									// 3: tr
									texCoords[6] = uB;
									texCoords[7] = vA;
									positions[9] = x2;
									positions[10] = y1;
									positions[11] = cursorZ;

									// Corners go in tl, bl, br, tr order; index is this quad's
									// first vertex in the batch, so the two triangles refer to it.
									batch.putVertex(4, positions, texCoords,
											null, colors);
									batch.putQuadAsTriangles(index + 0,
											index + 1, index + 2, index + 3);

									index += 4;
								}
							}

							cursorX += (glyph.xAdvance + (offset - glyph.xOffset))
									* scale
									* numSpaces;
						}
					}

					cursorY += fontData.lineHeight * scale;
					// Each line restarts at the packet's truncated start x.
					cursorX = startX;

					lineIndex--;
				}

				data.lines_.clear();
			}

			// Render batch
			if ( batch.getNumIndicesWritten() > 0 )
			{
				// The shader path needs both shader support and alpha blending; using it forces
				// the blended branch, else optimalSize picks blending or fixed-pipeline alpha
				// testing.
				final boolean useAlpha = (!supportShaderRender || !useAlphaBlend);
				final boolean useShader = !useAlpha;
				
				optimalSize |= useShader;

				textureID.bind(igl);

				if ( supportRegularRender )
					igl.glEnable(3553); // GL_TEXTURE_2D

				if ( optimalSize )
				{
					igl.glEnable(3042); // GL_BLEND
					// GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
					igl.glBlendFunc(770,
							771);
				}
				else if ( supportRegularRender )
				{
					igl.glEnable(3008); // GL_ALPHA_TEST
					// GL_GEQUAL
					igl.glAlphaFunc(518, useAlphaBlend ? 0.3f
							: 0.5f);
				}

				batch.rewind();
				batch.render(igl, true, !optimalSize, useShader, null);

				if ( supportRegularRender )
					igl.glDisable(3553);

				if ( optimalSize )
				{
					igl.glDisable(3042);
				}
				else if ( supportRegularRender )
				{
					igl.glDisable(3008);
				}
			}

			// Release GL buffers
			batch.free();
		}
	}

	@Override
	public final void render(IGL igl, FontPacket[] fontPackets,
			boolean optimalSize)
	{
		// Array overload wraps the packets and takes the same path.
		render(igl, Array.of(fontPackets), optimalSize);
	}

	/**
	 * Zero or a negative value turns the override off, as getScale and getFontSize act only on
	 * positive values.
	 */
	@Override
	public final void setFontSize(final int fontSize)
	{
		// Store font size
		fontSizeOverride = fontSize;
	}

	/**
	 * Returns the fractional character index where the scaled width first passes width, or
	 * text.length() if it all fits. Example: advances 10, scale 1, width 25: after two characters
	 * cw is 20, the third would reach 30, so 2 + 5/10 = 2.5 is returned. Characters without a
	 * glyph add no width.
	 */
	@Override
	public final float trim(final String text, final int fontSize,
			final int width)
	{
		float scale = getScale(fontSize);
		float cw = 0;

		for ( int i = 0; i < text.length(); i++ )
		{
			char ch = text.charAt(i);
			int numSpaces = 1;

			if ( ch == '\t' )
			{
				ch = ' ';
				numSpaces = 4;
			}

			Glyph glyph = fontData.getGlyph(ch);

			if ( glyph != null )
			{
				float scx = (i == 0 ? glyph.xAdvance - glyph.xOffset
						: glyph.xAdvance) * (numSpaces * scale);

				if ( cw <= width && cw + scx > width )
					return i + (width - cw) / scx;

				cw += scx;
			}
		}

		return text.length();
	}

	/**
	 * Texture rectangle in page pixels (texX, texY, width, height), plus placement offsets and
	 * advance in unscaled font units.
	 */
	static final class Glyph
	{
		float xAdvance;
		int width;
		int height;

		float xOffset;
		int texX;
		float yOffset;
		int texY;
	}

	/**
	 * Font-wide metrics and the glyph table indexed by character code; glyphs stays null until
	 * loadFontFile finishes.
	 */
	static final class FontData
	{
		Glyph[] glyphs;
		Stream source;
		String pageFile;
		int lineHeight;
		int base;
		int size;
		boolean bold;
		boolean italic;

		private FontData(Stream source)
		{
			super();
			this.source = source;
		}

		/**
		 * Any failed lookup, such as a code past the table or a table not yet parsed, yields null,
		 * which callers treat as a character without width or quad.
		 */
		public final Glyph getGlyph(char ch)
		{
			Glyph glyph = null;

			try
			{
				glyph = glyphs[ch];
			} catch ( Throwable e )
			{
				// Ignore error
			}

			return glyph;
		}
	}

}
