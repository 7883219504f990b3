/*
 * Loads and caches PNG frames, palette-swapped variants of them, two bitmap fonts and a pool of
 * particles, all held in static arrays and drawn through MIDP Graphics. init must run first: it
 * builds the glyph lookup table, reads each frame's byte length and pixel area from the packed
 * /gfx resource or from the path and size tables, and reads the offset index of /pal. A caller
 * then marks the frames it needs with requestFrames, may attach palette lists with
 * setRequestedPalettes, and calls loadRequestedFrames, which frees what is no longer wanted and
 * loads the rest. drawSprite, drawText, drawBubble and drawParticles then paint from loadedFrames.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GfxManager
{
	/**
	 * One bit per frame index, frame i at bit i & 31 of word i >> 5; four words cover 128 frames,
	 * enough for any byte frameCount. prevMask holds what the last loadRequestedFrames loaded,
	 * curMask what is being requested now.
	 */
	public static int[]		prevMask		= new int[4];
	public static int[]		curMask			= new int[4];
	/**
	 * Number of distinct frame indices in the current request, set by markRequiredFrames and used
	 * to size the load lists.
	 */
	public static int		neededCount;
	/**
	 * Whole PNG bytes of the frame whose palette variants are being built; loadPaletteSwap fills
	 * it once and later variants of the same frame overwrite only its palette region.
	 */
	public static byte[]	tempBuf			= null;
	/**
	 * Six-byte ring buffer used by indexOfChunk; it is static so loadPaletteSwap can read the two
	 * bytes before a found tag after the search returns.
	 */
	public static byte[]	searchWindow	= new byte[6];
	/**
	 * Index in tempBuf where the PLTE chunk data starts, cached together with palKey for the frame
	 * currently held in tempBuf.
	 */
	public static int		palOffset;
	public static int		palKey;
	/**
	 * Variant array being assembled by buildPaletteFrame; it becomes loadedFrames[frameIndex] when
	 * done, and loadPaletteSwap writes into it by position.
	 */
	public static Object[]	palFrames;

	/**
	 * Chunk type tags passed to indexOfChunk to locate the palette data and the header that
	 * carries width and height.
	 */
	public static final byte[]			pngPlteTag		= { 0x50, 0x4C, 0x54, 0x45 };
	public static final byte[]			pngIhdrTag		= { 0x49, 0x48, 0x44, 0x52 };
	/**
	 * Width of the last image created for each frame, read by drawSprite to mirror a source
	 * rectangle.
	 */
	public static short[][]				frameWidths;
	/**
	 * Per frame: [0] the palette id list currently loaded, [1] the list requested for the next
	 * load; an id of -1 stands for the image as stored. loadRequestedFrames moves [1] into [0]
	 * when it finishes.
	 */
	public static byte[][][]			frameData;
	/**
	 * Running count of revealable characters over the lines drawBubble has walked so far.
	 */
	public static short					totalTextLen;

	/**
	 * When true, frames come from the single /gfx resource through its offset table; otherwise
	 * from resourcePaths with byte lengths from resourceSizes.
	 */
	public static boolean				packedMode		= false;
	/**
	 * Bit 0 per frame index decides whether the frame is kept as a Sprite (1) or a plain Image
	 * (0); indices match resourcePaths.
	 */
	public static final byte[]			imageFlags		= {	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1, 1, 0 };
	public static final String[]		resourcePaths	= { "/fondo0_0.png", "/fondo0_1.png", "/fondo0_2.png", "/fondo1_0.png", "/fondo1_1.png",
			"/fondo1_2.png", "/fondo2_0.png", "/fondo2_1.png", "/fondo2_2.png", "/fondo2_3.png", "/portada2.png", "/Trama.png", "/Titulo.png",
			"/BigFnt.png", "/marcadores.png", "/cara_prota.png", "/cara_dem.png", "/cara_tia.png", "/cara_calvo.png", "/cara_chibidemon.png",
			"/enano_demonio.png", "/hit_fx.png", "/pow.png", "/luchador1.png", "/luchador2.png", "/luchador3.png", "/luchadora1.png",
			"/luchadora2.png", "/luchadora3.png", "/shaolin1.png", "/shaolin2.png", "/shaolin3.png", "/dem01.png", "/dem02.png", "/dem04.png",
			"/dem05.png", "/dem06.png", "/fuego_variable.png", "/espinas25+.png", "/SmallFnt.png", "/select.png", "/gui.png", "/Cabecera.png",
			"/ko.png" };
	/**
	 * Byte length of each file in resourcePaths; loadPaletteSwap reads exactly this many bytes of
	 * the file into tempBuf and searches them, so each value must equal its file's length.
	 */
	public static final int[]			resourceSizes	= { 3574, 1627, 1636, 2602, 5510, 1880, 1747, 4584, 2473, 1007, 6221, 323, 3796, 1648, 626,
			604, 609, 535, 628, 726, 4096, 717, 349, 7327, 6388, 2512, 6260, 5556, 2860, 6387, 5585, 2134, 5991, 5569, 4339, 4812, 2265, 4720,
			1518, 1005, 6251, 292, 1081, 491 };
	/**
	 * Indexed by sprite id: {frame} draws the whole frame, {frame, srcX, srcY, w, h} draws a
	 * sub-rectangle, and {frame, srcX, srcY, w, h, pivotX, pivotY} also shifts it so the pivot
	 * lands at the given position. Ids with a null entry must not be passed to drawSprite.
	 */
	public static final short[][]		spriteDefs		= { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 }, { 9 }, { 10 }, { 11 },
			{ 12, 0, 0, 112, 93 }, { 13 }, { 39 }, { 11, 0, 0, 22, 15 }, { 12, 0, 0, 56, 47 }, { 12, 56, 0, 56, 47 },
			{ 12, 0, 47, 56, 48 }, { 12, 56, 47, 56, 48 }, { 40, 84, 101, 47, 107, 0, 0 }, { 40, 0, 101, 82, 107, 20, 0 },
			{ 40, 62, 0, 50, 101, 0, 0 }, { 40, 0, 0, 63, 101, 10, 0 }, null, null, { 41, 0, 0, 15, 14, 0, 0 },
			{ 41, 15, 0, 19, 17, 0, 0 }, { 41, 0, 14, 15, 12, 0, 0 }, { 41, 15, 17, 12, 8, 0, 0 }, null, null, null, null,
			null, null, null, null, { 14, 0, 0, 78, 43 }, { 42, 0, 0, 176, 23 }, { 15 }, { 16 }, { 17 }, { 18 }, null, { 19 }, null,
			null, null, null, null, { 20, 144, 0, 25, 32, 9, 30 }, { 20, 120, 0, 24, 34, 12, 34 },
			{ 20, 94, 0, 26, 32, 9, 30 }, { 20, 68, 0, 26, 35, 13, 33 }, { 20, 48, 0, 20, 40, 4, 39 },
			{ 20, 24, 0, 24, 35, 9, 35 }, { 20, 0, 0, 24, 37, 10, 37 }, { 20, 146, 32, 23, 39, 8, 38 },
			{ 20, 121, 34, 25, 32, 13, 30 }, { 20, 90, 35, 31, 36, 15, 35 }, { 20, 63, 40, 27, 35, 16, 34 },
			{ 20, 41, 40, 22, 34, 13, 32 }, { 20, 8, 37, 33, 33, 19, 30 }, { 20, 144, 71, 25, 33, 13, 30 }, null, null, null,
			null, null, null, { 21, 71, 0, 7, 7 }, { 21, 72, 7, 10, 21 }, { 21, 82, 0, 10, 21 }, { 21, 92, 0, 19, 33 },
			{ 21, 0, 0, 13, 13 }, { 21, 13, 0, 29, 28 }, { 21, 42, 0, 29, 33 }, null, null, null, null, null, null,
			{ 22, 0, 0, 46, 17 }, { 22, 46, 10, 20, 10 }, { 22, 46, 0, 20, 10 }, null, null, null, { 43, 0, 0, 17, 31 },
			{ 43, 17, 0, 20, 31 }, null, null, null, null, null, null, null, null, null, { 23, 0, 64, 37, 65, 14, 66 },
			{ 23, 37, 68, 38, 62, 15, 63 }, { 23, 0, 0, 37, 64, 14, 66 }, { 23, 37, 0, 32, 64, 7, 64 },
			{ 23, 70, 0, 31, 68, 8, 66 }, { 23, 100, 0, 32, 67, 10, 65 }, { 23, 75, 68, 35, 63, 17, 65 },
			{ 23, 110, 68, 39, 62, 21, 64 }, { 23, 0, 130, 35, 68, 15, 68 }, { 23, 35, 130, 35, 62, 15, 62 },
			{ 23, 70, 131, 62, 57, 15, 57 }, { 23, 132, 0, 40, 56, 15, 57 }, { 23, 134, 132, 42, 29, 13, 29 },
			{ 23, 116, 177, 60, 32, 14, 32 }, null, { 24, 0, 145, 45, 47, 30, 47 }, { 24, 45, 119, 42, 54, 22, 56 },
			{ 24, 87, 132, 45, 31, 32, 37 }, { 24, 105, 163, 50, 25, 33, 17 }, { 24, 0, 0, 33, 61, 13, 63 },
			{ 24, 34, 0, 41, 59, 12, 60 }, { 24, 75, 11, 67, 65, 6, 67 }, { 24, 143, 0, 27, 70, 6, 72 },
			{ 24, 0, 61, 28, 84, 11, 77 }, { 24, 28, 61, 45, 48, 15, 64 }, { 24, 75, 75, 66, 56, 21, 69 },
			{ 24, 143, 70, 29, 62, 10, 61 }, null, null, { 25, 9, 0, 44, 54 }, { 25, 53, 0, 50, 46, 26, 44 },
			{ 25, 0, 54, 53, 54, 31, 52 }, { 25, 53, 46, 32, 83, 18, 82 }, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, { 26, 119, 63, 44, 57, 15, 54 },
			{ 26, 123, 0, 43, 63, 14, 60 }, { 26, 82, 0, 40, 60, 10, 60 }, { 26, 38, 0, 44, 61, 15, 60 },
			{ 26, 0, 0, 38, 64, 9, 61 }, { 26, 50, 124, 38, 61, 20, 58 }, { 26, 11, 117, 39, 61, 22, 58 },
			{ 26, 73, 61, 46, 63, 25, 61 }, { 26, 12, 64, 61, 53, 12, 50 }, { 26, 128, 121, 37, 53, 15, 50 },
			{ 26, 88, 124, 40, 58, 20, 55 }, null, { 27, 145, 0, 32, 60, 17, 57 }, { 27, 108, 0, 37, 58, 16, 54 },
			{ 27, 42, 0, 66, 62, 22, 58 }, { 27, 0, 0, 41, 64, 17, 61 }, { 27, 131, 120, 46, 48, 28, 38 },
			{ 27, 55, 121, 76, 38, 40, 23 }, { 27, 131, 120, 46, 48, 28, 46 }, { 27, 55, 121, 76, 38, 40, 38 },
			{ 27, 107, 61, 44, 53, 12, 50 }, { 27, 57, 63, 49, 37, 12, 34 }, { 27, 151, 61, 26, 58, 20, 56 },
			{ 27, 7, 64, 50, 56, 35, 54 }, null, { 28, 124, 0, 44, 45, 21, 44 }, { 28, 65, 0, 59, 39, 26, 36 },
			{ 28, 0, 0, 65, 23, 25, 18 }, { 28, 124, 45, 44, 65, 27, 63 }, { 28, 80, 39, 43, 55, 15, 52 },
			{ 28, 33, 40, 47, 48, 25, 45 }, { 28, 33, 23, 19, 3, 18, 1 }, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, { 29, 0, 0, 38, 61, 13, 59 },
			{ 29, 132, 0, 37, 64, 13, 61 }, { 29, 104, 0, 28, 63, 6, 64 }, { 29, 70, 0, 34, 63, 9, 60 },
			{ 29, 38, 0, 32, 65, 7, 60 }, { 29, 132, 65, 37, 67, 22, 64 }, { 29, 70, 64, 62, 59, 12, 57 },
			{ 29, 11, 65, 58, 63, 10, 60 }, { 29, 117, 132, 52, 65, 13, 61 }, { 29, 82, 122, 34, 59, 18, 56 },
			{ 29, 51, 128, 31, 60, 15, 57 }, { 29, 19, 128, 32, 61, 11, 59 }, null, { 30, 145, 0, 29, 61, 18, 58 },
			{ 30, 107, 0, 38, 51, 29, 48 }, { 30, 52, 0, 55, 70, 21, 71 }, { 30, 25, 0, 27, 64, 5, 65 },
			{ 30, 139, 61, 35, 54, 14, 51 }, { 30, 99, 70, 40, 35, 12, 31 }, { 30, 0, 64, 41, 52, 10, 50 },
			{ 30, 41, 70, 56, 42, 15, 40 }, { 30, 126, 115, 48, 51, 32, 49 }, { 30, 85, 113, 41, 43, 16, 37 },
			{ 30, 44, 113, 41, 27, 20, 26 }, { 30, 40, 141, 45, 22, 20, 11 }, { 30, 0, 64, 41, 52, 10, 56 },
			{ 30, 41, 70, 56, 42, 15, 50 }, null, null, null, { 31, 132, 0, 25, 60, 12, 57 }, { 31, 75, 0, 32, 58, 17, 55 },
			{ 31, 46, 0, 28, 59, 18, 56 }, { 31, 0, 0, 46, 62, 22, 59 }, null, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, { 32, 121, 0, 49, 76, 22, 72 }, { 32, 76, 0, 45, 80, 17, 77 },
			{ 32, 25, 0, 51, 77, 22, 71 }, { 32, 119, 77, 51, 83, 17, 79 }, { 32, 62, 82, 57, 69, 22, 65 },
			{ 32, 0, 83, 62, 62, 23, 57 }, null, { 33, 106, 0, 62, 72, 20, 68 }, { 33, 26, 0, 80, 53, 16, 49 },
			{ 33, 0, 54, 62, 116, 42, 110 }, { 33, 62, 53, 48, 90, 30, 84 }, { 33, 110, 73, 58, 91, 25, 83 }, null,
			{ 34, 79, 0, 56, 87, 36, 83 }, { 34, 0, 0, 79, 74, 18, 70 }, { 34, 70, 88, 65, 73, 20, 69 },
			{ 34, 2, 75, 67, 74, 21, 70 }, null, null, null, null, null, null, { 35, 48, 0, 53, 84, 33, 80 },
			{ 35, 0, 0, 48, 81, 27, 77 }, { 35, 101, 0, 55, 78, 38, 74 }, { 35, 83, 84, 73, 42, 50, 31 },
			{ 35, 24, 84, 59, 49, 15, 45 }, null, null, { 36, 0, 0, 76, 73, 50, 66 }, { 36, 76, 0, 95, 65, 46, 80 }, null,
			null, null, null, null, null, null, null, { 37, 0, 0, 7, 8, 3, 4 }, { 37, 7, 0, 10, 13, 4, 6 },
			{ 37, 18, 0, 18, 23, 9, 11 }, { 37, 0, 13, 10, 11, 4, 5 }, null, { 38, 86, 0, 18, 14, 8, -208 },
			{ 38, 85, 14, 19, 36, 8, 33 }, { 38, 67, 0, 18, 62, 8, 58 }, { 38, 58, 0, 9, 19, 104, 25 },
			{ 38, 36, 19, 31, 33, 107, 32 }, { 38, 0, 0, 36, 44, 109, 37 }, { 38, 58, 0, 9, 19, 104, 55 },
			{ 38, 36, 19, 31, 33, 107, 62 }, { 38, 0, 0, 36, 44, 109, 67 }, { 38, 0, 0, 1, 1 }, null };

	/**
	 * Sprite id of each font's glyph sheet; spriteDefs[13] is {13} and spriteDefs[14] is {39}, so
	 * font 1 draws from frame 39.
	 */
	public static final byte[]			fontImageIds	= { 13, 14 };
	/**
	 * Per font, per glyph row: {row height, glyph height}. init sums the first values to get a
	 * row's y in the sheet and subtracts the second from the font's largest second value to get
	 * the glyph's top offset.
	 */
	public static final byte[][][]		glyphSizes		= {
		{ { 10, 9 }, { 13, 9 }, { 13, 9 }, { 12, 8 }, { 15, 11 }, { 14, 10 }, { 13, 12 } },
		{ {  7, 6 }, {  8, 6 }, {  7, 6 }, {  7, 5 }, { 12, 8 }, { 12, 8 }, {  6, 8 } } };
	/**
	 * The second values of font 0's last and first rows, 12 and 9.
	 */
	public static final byte			glyphTail		= glyphSizes[0][6][1];
	public static final byte			glyphHead		= glyphSizes[0][0][1];

	/**
	 * Per font, per accentRow value 0 to 9: the x and y shift added to the base glyph's
	 * position before its accent glyph is drawn.
	 */
	public static final short[][][]		glyphOffsets	= {
		{ { 2, 0 }, { 1, 0 }, { -3, 0 }, { 2, 0 }, { 1, 0 }, { 0, 3 }, { 0, 3 }, { -3, 3 }, { 0, 3 }, { 0, 3 } },
		{ { 3, -2 }, { 2, -2 }, { -1, -2 }, { 2, -2 }, { 1, -2 }, { 1, 0 }, { 1, 0 }, { -1, 0 }, { 1, 0 }, { 1, 0 } } };
	/**
	 * Per font, per row: x boundaries of the glyphs in the sheet, so a row of n + 1 values holds n
	 * glyphs. Each font holds 92 glyphs, indices 0 to 91, the range charToGlyph returns; font 0's
	 * rows hold 12, 11, 15, 12, 13, 17 and 12.
	 */
	public static final short[][][]		glyphColumnX	= {
		{
			{ 0, 8, 15, 22, 29, 35, 41, 48, 55, 58, 64, 71, 76 },
			{ 0, 9, 17, 24, 30, 36, 43, 50, 57, 64, 71, 81 },
			{ 0, 8, 15, 21, 27, 33, 39, 46, 53, 57, 63, 70, 73, 77, 84, 87 },
			{ 0, 9, 16, 23, 30, 37, 43, 49, 54, 61, 68, 78, 86 },
			{ 0, 7, 12, 19, 23, 30, 36, 43, 49, 56, 62, 69, 76, 83 },
			{ 0, 7, 14, 20, 27, 30, 35, 39, 43, 46, 49, 55, 58, 61, 68, 73, 76, 83 },
			{ 0, 5, 8, 15, 21, 27, 33, 39, 45, 48, 54, 59, 66 } },
			{ { 0, 7, 13, 19, 25, 31, 36, 43, 49, 51, 56, 61, 66 }, { 0, 6, 12, 19, 25, 32, 38, 43, 49, 55, 61, 70 },
					{ 0, 5, 11, 17, 23, 29, 34, 39, 44, 49, 55, 60, 62, 66, 71, 76 }, { 0, 6, 11, 17, 22, 28, 33, 38, 43, 48, 54, 61, 67, 73 },
					{ 0, 5, 10, 13, 19, 24, 30, 35, 40, 46, 51, 57, 63, 68, 74 }, { 0, 5, 10, 12, 16, 19, 22, 24, 27, 33, 35, 38, 42, 47, 49, 53, 59, 63, 67, 71, 75 },
					{ 0, 4, 6, 12, 14, 18, 22, 26 } } };

	/**
	 * Per particle type, the sprite id drawn on each tick; drawParticles cycles through the row by
	 * frame count modulo its length.
	 */
	public static final short[][] particleFrames = {
		{ 293, 294, 295, 295, 296, 296 },
		{ 298, 298, 298, 298, 298, 298, 298, 298, 298, 298, 298, 298, 298, 298, 299, 300, 300, 300, 300, 300, 300, 299, 299, 298, 298 } };

	/**
	 * Two fonts, one per glyphSizes entry.
	 */
	public static final byte			fontCount		= (byte) glyphSizes.length;
	/**
	 * glyphTable[font][glyph] is {x, width, y, row height, top offset} within the font's sheet,
	 * filled by init.
	 */
	public static short[][][]			glyphTable;
	/**
	 * Largest first and second glyphSizes values per font, computed in the static block.
	 */
	public static byte[]				maxRowHeight;
	public static byte[]				maxHeight;

	/**
	 * Per frame, the loaded variants: a one-element array for a plain frame, or one element per
	 * requested palette id in that list's order; null when the frame is not loaded. drawSprite's
	 * anim argument indexes it.
	 */
	public static Object[][]			loadedFrames;
	/**
	 * Packed mode only: byte offsets from the start of /gfx, one more than frameCount so each
	 * frame's length is the difference of neighbours.
	 */
	public static int[]					gfxOffsets;
	/**
	 * Pixel area, width times height, from each PNG header; used only to load the largest frames
	 * first.
	 */
	public static int[]					frameSizes;
	public static int[]					frameLengths;
	public static byte					frameCount;
	/**
	 * Number of /pal entries; palOffsets has one more entry, so palLengths[i] is palOffsets[i + 1]
	 * - palOffsets[i].
	 */
	public static byte					palCount;
	public static int[]					palOffsets;
	public static int[]					palLengths;
	/**
	 * Loading progress, j out of neededCount - 1, published during loadRequestedFrames only while
	 * progressEnabled is set; that flag is cleared after every load.
	 */
	public static int					progressTotal;
	public static int					progressCurrent		= 0;
	public static boolean				progressEnabled;
	/**
	 * Target of drawSprite; drawText swaps in its own Graphics and restores this one on return.
	 */
	public static Graphics				gfxGraphics			= null;
	/**
	 * Write position in searchWindow, left just past the newest byte, which is also the slot of
	 * the oldest.
	 */
	public static int					searchPos;
	/**
	 * Accent placement row in glyphOffsets, set as a side effect of charToGlyph for accented
	 * characters and read by drawText on its next pass.
	 */
	public static int					accentRow;

	/**
	 * Output of wrapText, one line per slot, null after the last line.
	 */
	public static String[]				wrappedLines		= new String[16];
	/**
	 * Per wrapped line, the value drawBubble shifts into the high bits of drawText's type, which
	 * picks the palette variant of the font frame.
	 */
	public static byte[]				lineColors			= new byte[16];
	public static byte					textLineGap			= 40;

	public static byte					defaultFontId		= 2;

	/**
	 * Permutation of the 250 particle slots: the first particleCount entries are live, the rest
	 * are free slots for addParticle.
	 */
	public static final char[]			particleOrder		= new char[250];
	public static int					particleCount		= 0;
	/**
	 * Particle state by slot. Position, velocity, acceleration, size, size rate and colour are in
	 * 1/64 units and shifted right by 6 when drawn; type -1 is a coloured box, any other type is a
	 * row of particleFrames.
	 */
	public static int[]					particleAge			= new int[250];
	public static int[]					particleLife		= new int[250];
	public static int[]					particleX			= new int[250];
	public static int[]					particleY			= new int[250];
	public static int[]					particleVx			= new int[250];
	public static int[]					particleVy			= new int[250];
	public static int[]					particleAx			= new int[250];
	public static int[]					particleAy			= new int[250];
	public static int[]					particleW			= new int[250];
	public static int[]					particleH			= new int[250];
	public static int[]					particleVw			= new int[250];
	public static int[]					particleVh			= new int[250];
	public static int[]					particleR			= new int[250];
	public static int[]					particleG			= new int[250];
	public static int[]					particleB			= new int[250];
	public static int[]					particleDr			= new int[250];
	public static int[]					particleDg			= new int[250];
	public static int[]					particleDb			= new int[250];
	public static int[]					particleType		= new int[250];
	public static int[]					particleFrame		= new int[250];

	static
	{
		// Finds the largest value of each glyphSizes column per font; font 0's second column peaks
		// at 12, which init uses as the line height for top offsets.
		GfxManager.maxRowHeight = new byte[GfxManager.fontCount];
		GfxManager.maxHeight = new byte[GfxManager.fontCount];
		for( int f = 0; f < GfxManager.fontCount; f++ )
		{
			GfxManager.maxRowHeight[f] = 0;
			GfxManager.maxHeight[f] = 0;
			for( int r = 0; r < GfxManager.glyphSizes[f].length; r++ )
			{
				if( GfxManager.glyphSizes[f][r][0] > GfxManager.maxRowHeight[f] )
				{
					GfxManager.maxRowHeight[f] = GfxManager.glyphSizes[f][r][0];
				}
				if( GfxManager.glyphSizes[f][r][1] > GfxManager.maxHeight[f] )
				{
					GfxManager.maxHeight[f] = GfxManager.glyphSizes[f][r][1];
				}
			}
		}
		// Starts the slot order as the identity, so slot i is handed out i-th.
		for( int i = 0; i < 250; i++ )
		{
			GfxManager.particleOrder[i] = (char) i;
		}
	}

	public static void init()
	{
		byte[] tmpBuf = new byte[100];

		try
		{
			// 255 entries per font cover every code 0 to 254 that init runs through charToGlyph;
			// codes mapping to the same glyph rewrite the same entry with the same values.
			glyphTable = new short[glyphSizes.length][255][5];
			for( int s = 0; s < fontCount; s++ )
			{
				try
				{
					for( int i = 0; i < 255; i++ )
					{
						int charCode;
						
						// Only the low byte is kept, so accented characters fill the entry of
						// their base glyph.
						charCode = GfxManager.charToGlyph( i ) & 0xFF;
						int rowY = 0, rowFirstGlyph = 0;
						int p;
						// Walks down the rows, adding each row's glyph count to rowFirstGlyph and
						// its height to rowY until charCode falls inside row p. For font
						// 0, glyph 13 skips row 0 (12 glyphs, height 10) and lands in row 1 at
						// column 1: x 9, width 17 - 9 = 8, y 10, row height 13, top offset 12 - 9
						// = 3.
						for( p = 0; p < GfxManager.glyphColumnX[s].length - 1 && charCode >= rowFirstGlyph
								+ GfxManager.glyphColumnX[s][p].length - 1; rowFirstGlyph += GfxManager.glyphColumnX[s][p].length - 1, rowY += GfxManager.glyphSizes[s][p][0], p++ )
						{
						}
						
						// -- x of the glyph in the font image
						GfxManager.glyphTable[s][charCode & 0xFF][ 0 ] = GfxManager.glyphColumnX[s][p][( charCode & 0xFF ) - rowFirstGlyph];
						// -- glyph width
						GfxManager.glyphTable[s][charCode & 0xFF][ 1 ] = (short) ( GfxManager.glyphColumnX[s][p][( charCode & 0xFF ) - rowFirstGlyph + 1] - GfxManager.glyphColumnX[s][p][( charCode & 0xFF ) - rowFirstGlyph] );
						// -- y of the glyph row, the sum of the previous row heights
						GfxManager.glyphTable[s][charCode & 0xFF][ 2 ] = (short) rowY;
						// -- row height
						GfxManager.glyphTable[s][charCode & 0xFF][ 3 ] = (short) GfxManager.glyphSizes[s][p][0];
						// -- base offset
						GfxManager.glyphTable[s][charCode & 0xFF][ 4 ] = (short) ( GfxManager.maxHeight[s] - GfxManager.glyphSizes[s][p][1] );
					}
				}
				catch( Exception e )
				{
				}
			}
		}
		catch( Exception e )
		{
		}
		// /gfx begins with a frame count byte and frameCount + 1 big-endian 32-bit offsets,
		// followed by the frames one after another.
		if( GfxManager.packedMode )
		{
			try
			{
				InputStream is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx" );
				GfxManager.frameCount = (byte) is.read();
				GfxManager.gfxOffsets = new int[GfxManager.frameCount + 1];
				GfxManager.frameLengths = new int[GfxManager.frameCount];
				for( int i = 0; i < GfxManager.frameCount + 1; i++ )
				{
					GfxManager.gfxOffsets[i] = ( is.read() << 24 ) + ( is.read() << 16 ) + ( is.read() << 8 ) + is.read();
					if( i > 0 )
					{
						GfxManager.frameLengths[i - 1] = GfxManager.gfxOffsets[i] - GfxManager.gfxOffsets[i - 1];
					}
				}
				GfxManager.frameSizes = new int[GfxManager.frameCount];
				for( int i = 0; i < GfxManager.frameCount; i++ )
				{
					int chunkPos;
					// A slot of 0 or 1 bytes holds no image and gets area 0.
					if( GfxManager.frameLengths[i] > 1 )
					{
						is.read( tmpBuf, 0, tmpBuf.length );
						// The header chunk's data begins right after its tag, and per PNG its
						// first eight bytes are width and height as big-endian 32-bit values. In a
						// standard PNG the tag occupies bytes 12 to 15, so chunkPos is 16, well
						// inside the 100 bytes read.
						chunkPos = GfxManager.indexOfChunk( tmpBuf, GfxManager.pngIhdrTag, 0, 100 );
						int width = ( ( tmpBuf[chunkPos] & 0xFF ) << 24 ) + ( ( tmpBuf[chunkPos + 1] & 0xFF ) << 16 )
								+ ( ( tmpBuf[chunkPos + 2] & 0xFF ) << 8 ) + ( tmpBuf[chunkPos + 3] & 0xFF );
						int height = ( ( tmpBuf[chunkPos + 4] & 0xFF ) << 24 ) + ( ( tmpBuf[chunkPos + 5] & 0xFF ) << 16 )
								+ ( ( tmpBuf[chunkPos + 6] & 0xFF ) << 8 ) + ( tmpBuf[chunkPos + 7] & 0xFF );
						GfxManager.frameSizes[i] = width * height;
						// Skips the rest of the frame so the next read starts on the next frame's
						// header.
						is.skip( GfxManager.frameLengths[i] - tmpBuf.length );
					}
					else
					{
						GfxManager.frameSizes[i] = 0;
						chunkPos = 0;
						is.skip( GfxManager.frameLengths[i] );
					}
					if( chunkPos == 0xFFFFFFFF )
					{
						return;
					}
				}
				is.close();
			}
			catch( Exception e )
			{
			}
		}
		else
		{
			try
			{
				// Without /gfx the frame table is the fixed path list, 44 entries.
				GfxManager.frameCount = (byte) GfxManager.resourcePaths.length;
				GfxManager.frameSizes = new int[GfxManager.frameCount];
				GfxManager.frameLengths = new int[GfxManager.frameCount];
				for( int i = 0; i < GfxManager.frameCount; i++ )
				{
					// Uso i como indice de gfx, p como ancho y t como alto
					int p = 0;
					int t = 0;
					if( GfxManager.resourcePaths[i] != null )
					{
						InputStream is = GameCanvas.instance.getClass().getResourceAsStream( GfxManager.resourcePaths[i] );
						if( is != null )
						{
							// A path whose resource is absent keeps length 0 and area 0.
							GfxManager.frameLengths[i] = GfxManager.resourceSizes[i];
							is.read( tmpBuf, 0, tmpBuf.length );
							int tmpOffset = GfxManager.indexOfChunk( tmpBuf, GfxManager.pngIhdrTag, 0, 100 );
							p = ( ( tmpBuf[tmpOffset] & 0xFF ) << 24 ) + ( ( tmpBuf[tmpOffset + 1] & 0xFF ) << 16 )
									+ ( ( tmpBuf[tmpOffset + 2] & 0xFF ) << 8 ) + ( tmpBuf[tmpOffset + 3] & 0xFF );
							t = ( ( tmpBuf[tmpOffset + 4] & 0xFF ) << 24 ) + ( ( tmpBuf[tmpOffset + 5] & 0xFF ) << 16 )
									+ ( ( tmpBuf[tmpOffset + 6] & 0xFF ) << 8 ) + ( tmpBuf[tmpOffset + 7] & 0xFF );
							is.close();
						}
						GfxManager.frameSizes[i] = p * t;
					}
				}
			}
			catch( Exception e )
			{
			}
		}
		// Per-frame storage is allocated once frameCount is known; each frameData entry has room
		// for the loaded and the requested palette list.
		GfxManager.frameWidths = new short[GfxManager.frameCount][1];
		GfxManager.loadedFrames = new Object[GfxManager.frameCount][];
		GfxManager.frameData = new byte[GfxManager.frameCount][2][];

		try
		{
			// /pal uses the same header layout as /gfx: a count byte, then count + 1 big-endian
			// offsets.
			InputStream is = GameCanvas.instance.getClass().getResourceAsStream( "/pal" );
			GfxManager.palCount = (byte) is.read();
			GfxManager.palOffsets = new int[GfxManager.palCount + 1];
			GfxManager.palLengths = new int[GfxManager.palCount];
			for( int i = 0; i < GfxManager.palCount + 1; i++ )
			{
				GfxManager.palOffsets[i] = ( is.read() << 24 ) + ( is.read() << 16 ) + ( is.read() << 8 ) + is.read();
				if( i > 0 )
				{
					GfxManager.palLengths[i - 1] = GfxManager.palOffsets[i] - GfxManager.palOffsets[i - 1];
				}
			}
			is.close();
		}
		catch( Exception e )
		{
		}
	}

	public static void setGraphics( Graphics g )
	{
		GfxManager.gfxGraphics = g;
	}

	public static void requestFrames( short[][] requiredFrames )
	{
		// Starts a fresh request; only markRequiredFrames sets bits, so a frame is kept only if it
		// is named again.
		for( int i = 0; i < GfxManager.curMask.length; i++ )
		{
			GfxManager.curMask[i] = 0;
		}
		GfxManager.markRequiredFrames( requiredFrames );
	}

	private static void markRequiredFrames( short[][] requiredFrames )
	{
		// Counts every listed index, then takes one back each time an index is already marked, so
		// duplicates count once: {{3, 5}, {5}} gives 3 - 1 = 2.
		GfxManager.neededCount = 0;
		for( int i = 0; i < requiredFrames.length; i++ )
		{
			GfxManager.neededCount += requiredFrames[i].length;
		}
		for( int i = 0; i < requiredFrames.length; i++ )
		{
			for( int j = 0; j < requiredFrames[i].length; j++ )
			{
				if( ( GfxManager.curMask[requiredFrames[i][j] >> 5] & 1 << ( requiredFrames[i][j] & 31 ) ) != 0 )
				{
					GfxManager.neededCount--;
				}
				GfxManager.curMask[requiredFrames[i][j] >> 5] |= 1 << ( requiredFrames[i][j] & 31 );
			}
		}
	}

	public static void setRequestedPalettes( int index, byte[] frameNumbers )
	{
		// Palette ids wanted for frame index in the next loadRequestedFrames, -1 meaning the
		// stored image. The list stays in frameData[index][1] until that load moves it to [0].
		GfxManager.frameData[index][1] = frameNumbers;
	}

	public static void loadRequestedFrames()
	{
		// Release frames and palettes that are no longer requested
		byte currentInt = 0;
		// Walks the frames with a word and bit cursor into the masks, kept in step with i.
		byte currentBit = 0;
		for( int i = 0; i < GfxManager.frameCount; i++ )
		{
			int y = 1 << currentBit;
			if( ( GfxManager.curMask[currentInt] & y ) != 0 )
			{
				// Frame kept across loads and already palette-managed: drop only the variants
				// whose ids the new request does not name.
				if( ( GfxManager.prevMask[currentInt] & y ) != 0 && GfxManager.frameData[i][0] != null )
				{
					if( GfxManager.frameData[i][1] != null )
					{
						for( int j = 0; j < GfxManager.frameData[i][0].length; j++ )
						{
							int k = 0;
							// Linear search of the new list for this variant's palette id; k
							// reaching the end means it is not wanted.
							for( ; k < GfxManager.frameData[i][1].length && GfxManager.frameData[i][0][j] != GfxManager.frameData[i][1][k]; k++ )
							{
							}
							if( k >= GfxManager.frameData[i][1].length )
							{
								GfxManager.loadedFrames[i][j] = null;
							}
						}
					}
					else
					{
						// No new palette list: only the first -1 variant survives, and
						// buildPaletteFrame later reuses it as the single plain image.
						boolean flag = false;
						for( int j = 0; j < GfxManager.frameData[i][0].length; j++ )
						{
							if( GfxManager.frameData[i][0][j] == 0xFFFFFFFF && !flag )
							{
								flag = true;
							}
							else
							{
								GfxManager.loadedFrames[i][j] = null;
							}
						}
					}
				}
			}
			else
			{
				// Frame no longer requested: drop every variant and the array itself.
				if( ( GfxManager.prevMask[currentInt] & y ) != 0 )
				{
					if( GfxManager.frameData[i][0] != null )
					{
						for( int j = 0; j < GfxManager.loadedFrames[i].length; j++ )
						{
							GfxManager.loadedFrames[i][j] = null;
						}
					}
					GfxManager.loadedFrames[i] = null;
				}
			}
			currentBit++;
			if( currentBit >= 32 )
			{
				currentBit = 0;
				currentInt++;
			}
		}
		// Freed images are collected before any new ones are created.
		System.gc();
		// Sized by neededCount, which equals the number of set bits as long as every requested
		// index is below frameCount.
		int[] requiredIndices = new int[GfxManager.neededCount];
		int[] frameSizes = new int[GfxManager.neededCount];
		int currentIndex = 0;
		currentInt = 0;
		currentBit = 0;
		// Collects the requested indices with their pixel areas; the local frameSizes shadows the
		// field of the same name.
		for( int i = 0; i < GfxManager.frameCount; i++ )
		{
			if( ( GfxManager.curMask[currentInt] & 1 << currentBit ) != 0 )
			{
				requiredIndices[currentIndex] = i;
				frameSizes[currentIndex] = GfxManager.frameSizes[i];
				currentIndex++;
			}
			currentBit++;
			if( currentBit >= 32 )
			{
				currentBit = 0;
				currentInt++;
			}
		}
		// Load the biggest images first
		for( int j = 0; j < GfxManager.neededCount - 1; j++ )
		{
			// Bubble sort into descending area, swapping areas and indices together; ties keep
			// their order.
			for( int k = GfxManager.neededCount - 2; k >= j; k-- )
			{
				if( frameSizes[k] < frameSizes[k + 1] )
				{
					int l = frameSizes[k];
					frameSizes[k] = frameSizes[k + 1];
					frameSizes[k + 1] = l;
					int m = requiredIndices[k];
					requiredIndices[k] = requiredIndices[k + 1];
					requiredIndices[k + 1] = m;
				}
			}
		}
		for( int j = 0; j < GfxManager.neededCount; j++ )
		{
			// Bit and word of this frame in the masks, as in markRequiredFrames.
			int k = 1 << requiredIndices[j] % 32;
			int l = requiredIndices[j] / 32;
			if( ( GfxManager.curMask[l] & k ) != 0 )
			{
				// Newly requested frame: a plain load when no palette list was given, otherwise
				// every requested variant is built.
				if( ( GfxManager.prevMask[l] & k ) == 0 )
				{
					if( GfxManager.frameData[requiredIndices[j]][1] == null )
					{
						if( ( GfxManager.imageFlags[requiredIndices[j]] & 1 ) != 0 )
						{
							GfxManager.loadedFrames[requiredIndices[j]] = new Sprite[1];
						}
						else
						{
							GfxManager.loadedFrames[requiredIndices[j]] = new Image[1];
						}
						GfxManager.loadedFrames[requiredIndices[j]][0] = GfxManager.loadFrame( requiredIndices[j] );
					}
					else
					{
						GfxManager.buildPaletteFrame( requiredIndices[j] );
					}
				}
				else if( GfxManager.frameData[requiredIndices[j]][0] != null || GfxManager.frameData[requiredIndices[j]][1] != null )
				{
					// Frame already loaded: rebuilt only when it had or now has a palette list,
					// reusing matching variants; a frame with neither keeps its single loaded
					// image untouched.
					GfxManager.buildPaletteFrame( requiredIndices[j] );
				}
			}
			// repaint followed by serviceRepaints forces a paint now, so a progress display can
			// update while this method blocks.
			if( GfxManager.progressEnabled )
			{
				GfxManager.progressCurrent = j;
				GfxManager.progressTotal = GfxManager.neededCount - 1;
				GameCanvas.instance.repaint();
				GameCanvas.instance.serviceRepaints();
			}
		}
		// Makes this request the baseline the next call compares against.
		for( int i = 0; i < GfxManager.prevMask.length; i++ )
		{
			GfxManager.prevMask[i] = GfxManager.curMask[i];
			GfxManager.curMask[i] = 0;
		}
		// The requested palette lists become the loaded ones, so a frame whose list is not set
		// again before the next load falls back to its plain image.
		for( int i = 0; i < GfxManager.frameCount; i++ )
		{
			GfxManager.frameData[i][0] = GfxManager.frameData[i][1];
			GfxManager.frameData[i][1] = null;
		}
		GfxManager.progressEnabled = false;
	}

	/**
	 * Creates one frame as a Sprite or Image according to imageFlags, records its width in
	 * frameWidths, and returns null if every attempt fails.
	 */
	private static Object loadFrame( int index )
	{
		Object frame = null;
		InputStream is = null;
		byte[] imageData = null;
		boolean created = false;
		byte failures = 0;
		try
		{
			if( GfxManager.packedMode )
			{
				is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx" );
				// gfxOffsets count from the start of /gfx, so a fresh stream is skipped straight
				// to the frame.
				is.skip( GfxManager.gfxOffsets[index] );
				imageData = new byte[GfxManager.frameLengths[index]];
				// read may return fewer bytes than asked, so it loops until the whole frame is in
				// imageData.
				for( int offset = 0; offset < GfxManager.frameLengths[index]; offset += is.read( imageData, offset, GfxManager.frameLengths[index] - offset ) )
				{
				}
				frame = Image.createImage( imageData, 0, imageData.length );
			}
			else
			{
				is = GameCanvas.instance.getClass().getResourceAsStream( GfxManager.resourcePaths[index] );
			}
			if( ( GfxManager.imageFlags[index] & 1 ) != 0 )
			{
				// Each failed creation is followed by garbage collection and another try; the loop
				// gives up after the fourth failure.
				while( !created )
				{
					try
					{
						frame = new Sprite( GfxManager.packedMode ? Image.createImage( imageData, 0, imageData.length ) : Image.createImage( GfxManager.resourcePaths[index] ) );
					}
					catch( IOException ioe )
					{
					}
					if( frame != null )
					{
						created = true;
					}
					else
					{
						System.gc();
						Runtime.getRuntime().gc();
						failures++;
						if( failures > 3 )
						{
							break;
						}
					}
				}
				GfxManager.frameWidths[index][0] = (short) ( (Sprite) frame ).getWidth();
			}
			else
			{
				while( !created )
				{
					try
					{
						frame = GfxManager.packedMode ? Image.createImage( imageData, 0, imageData.length ) : Image.createImage( GfxManager.resourcePaths[index] );
					}
					catch( IOException ioe )
					{
					}
					if( frame != null )
					{
						created = true;
					}
					else
					{
						System.gc();
						Runtime.getRuntime().gc();
						failures++;
						if( failures > 3 )
						{
							break;
						}
					}
				}
				if( frame != null )
				{
					GfxManager.frameWidths[index][0] = (short) ( (Image) frame ).getWidth();
				}
			}
			if( is != null )
			{
				is.close();
			}
		}
		catch( Exception e )
		{
			try
			{
				is.close();
			}
			catch( Exception eclose )
			{
			}
		}
		return frame;
	}

	/**
	 * Assembles loadedFrames[frameIndex] for the palette list in frameData[frameIndex][1]
	 * (destPal), reusing variants already loaded for the list in [0] (srcPal). loadRequestedFrames
	 * calls it only when at least one of the two lists is non-null.
	 */
	private static void buildPaletteFrame( int frameIndex )
	{
		byte[] srcPal = GfxManager.frameData[frameIndex][0];
		byte[] destPal;
		// palFrames gets one slot per requested id, or a single slot when only the plain image is
		// wanted.
		if( ( destPal = GfxManager.frameData[frameIndex][1] ) != null )
		{
			if( ( GfxManager.imageFlags[frameIndex] & 1 ) != 0 )
			{
				GfxManager.palFrames = new Sprite[destPal.length];
			}
			else
			{
				GfxManager.palFrames = new Image[destPal.length];
			}
		}
		else if( ( GfxManager.imageFlags[frameIndex] & 1 ) != 0 )
		{
			GfxManager.palFrames = new Sprite[1];
		}
		else
		{
			GfxManager.palFrames = new Image[1];
		}
		// Clearing tempBuf makes the first loadPaletteSwap for this frame read its PNG afresh
		// rather than reuse another frame's bytes.
		GfxManager.tempBuf = null;
		// Going back to a plain frame: keep the old -1 variant if one was loaded, otherwise load
		// the image again.
		if( srcPal != null && destPal == null )
		{
			int i = 0;
			// 0xFFFFFFFF is -1 as an int, so this matches a byte entry of -1.
			for( ; i < srcPal.length && srcPal[i] != 0xFFFFFFFF; i++ )
			{
			}
			if( i < srcPal.length )
			{
				GfxManager.palFrames[0] = GfxManager.loadedFrames[frameIndex][i];
				GfxManager.loadedFrames[frameIndex] = GfxManager.palFrames;
				return;
			}
			GfxManager.palFrames[0] = GfxManager.loadFrame( frameIndex );
			GfxManager.loadedFrames[frameIndex] = GfxManager.palFrames;
			return;
		}
		for( int i = 0; i < destPal.length; i++ )
		{
			boolean flag = false;
			// No earlier palette list: -1 entries share one plain image held in
			// loadedFrames[frameIndex][0], loaded at most once; other ids are generated.
			if( srcPal == null )
			{
				if( destPal[i] == 0xFFFFFFFF )
				{
					if( GfxManager.loadedFrames[frameIndex] == null )
					{
						GfxManager.loadedFrames[frameIndex] = new Object[1];
					}
					if( GfxManager.loadedFrames[frameIndex][0] == null )
					{
						GfxManager.loadedFrames[frameIndex][0] = GfxManager.loadFrame( frameIndex );
					}
					GfxManager.palFrames[i] = GfxManager.loadedFrames[frameIndex][0];
				}
				else
				{
					flag = true;
				}
			}
			else
			{
				int j = 0;
				// Reuses the loaded variant with the same id; the old array stays in loadedFrames
				// until the end of this method, so index j still refers to it.
				for( ; j < srcPal.length && destPal[i] != srcPal[j]; j++ )
				{
				}
				if( j < srcPal.length )
				{
					GfxManager.palFrames[i] = GfxManager.loadedFrames[frameIndex][j];
				}
				else
				{
					// A repeated id in the new list shares the variant built for its first
					// occurrence, so {2, 5, 2} builds palette 2 once.
					for( j = 0; j < i && destPal[j] != destPal[i]; j++ )
					{
					}
					if( j < i )
					{
						GfxManager.palFrames[i] = GfxManager.palFrames[j];
					}
					else
					{
						flag = true;
					}
				}
			}
			// Anything not reused is created: the plain image for -1, a palette swap for any other
			// id.
			if( flag )
			{
				if( destPal[i] == 0xFFFFFFFF )
				{
					GfxManager.palFrames[i] = GfxManager.loadFrame( frameIndex );
				}
				else
				{
					GfxManager.loadPaletteSwap( frameIndex, destPal[i], i );
				}
			}
		}
		// The new array replaces the old one, releasing variants not copied into it; tempBuf is
		// dropped to free the PNG copy.
		GfxManager.loadedFrames[frameIndex] = GfxManager.palFrames;
		GfxManager.tempBuf = null;
	}

	/**
	 * Returns the index just past the first occurrence of the four-byte pattern in buf[offset ..
	 * offset + length), or -1 when it is absent.
	 */
	private static int indexOfChunk( byte[] buf, byte[] pattern, int offset, int length )
	{
		int result = 0xFFFFFFFF;
		// Zeroing the window keeps bytes from an earlier search from forming a match.
		for( int i = 0; i < 6; i++ )
		{
			GfxManager.searchWindow[i] = 0;
		}
		GfxManager.searchPos = 0;
		// Ring buffer of the last 6 bytes: 2 length bytes followed by the 4-byte chunk tag
		for( int i = offset; result == 0xFFFFFFFF && i < offset + length; i++ )
		{
			// After the write and advance, slots searchPos + 2 to + 5 hold the last four bytes
			// read, oldest first, and slots searchPos and searchPos + 1 the two bytes before them.
			GfxManager.searchWindow[GfxManager.searchPos] = buf[i];
			GfxManager.searchPos = ( GfxManager.searchPos + 1 ) % 6;
			int j = 0;
			for( ; j < 4 && GfxManager.searchWindow[( GfxManager.searchPos + 2 + j ) % 6] == pattern[j]; j++ )
			{
			}
			if( j == 4 )
			{
				// i + 1 is the first byte of the chunk data; the loop condition then stops the
				// scan, leaving searchWindow and searchPos as they were at the match.
				result = i + 1;
			}
		}
		return result;
	}

	/**
	 * Builds palFrames[index] as frame frameIndex with /pal entry paletteId written over its PLTE
	 * chunk. On any failure or size mismatch the slot stays null.
	 */
	private static void loadPaletteSwap( int frameIndex, int paletteId, int index )
	{
		InputStream is = null;
		int i = 0;
		// tempBuf is filled once per buildPaletteFrame call; later variants of the same frame skip
		// the read and reuse palOffset and palKey.
		if( GfxManager.tempBuf == null )
		{
			try
			{
				if( GfxManager.packedMode )
				{
					GfxManager.tempBuf = new byte[GfxManager.frameLengths[frameIndex]];
					is = GameCanvas.instance.getClass().getResourceAsStream( "/gfx" );
					is.skip( GfxManager.gfxOffsets[frameIndex] );
				}
				else
				{
					GfxManager.tempBuf = new byte[GfxManager.frameLengths[frameIndex]];
					is = GameCanvas.instance.getClass().getResourceAsStream( GfxManager.resourcePaths[frameIndex] );
				}
				int t = 0;
				// read can return short counts, so it repeats until frameLengths bytes are in.
				while( t < GfxManager.frameLengths[frameIndex] )
				{
					i = is.read( GfxManager.tempBuf, t, GfxManager.frameLengths[frameIndex] - t );
					t += i;
				}
				is.close();
				GfxManager.palOffset = GfxManager.indexOfChunk( GfxManager.tempBuf, GfxManager.pngPlteTag, 0, GfxManager.frameLengths[frameIndex] );
				// Without a PLTE chunk no swap is made.
				if( GfxManager.palOffset == 0xFFFFFFFF )
				{
					return;
				}
				// Low 16 bits of the PLTE chunk length
				GfxManager.palKey = ( ( GfxManager.searchWindow[GfxManager.searchPos] & 0xFF ) << 8 ) + ( GfxManager.searchWindow[( GfxManager.searchPos + 1 ) % 6] & 0xFF );
			}
			catch( Exception e )
			{
				return;
			}
		}
		// Only swap when the palette size matches the PLTE chunk length
		if( GfxManager.palLengths[paletteId] - 4 != GfxManager.palKey )
		{
			// The /pal entry carries the palette data plus four bytes; a 16-colour PLTE chunk has
			// length 48, so only a 52-byte entry is used for it.
			return;
		}
		try
		{
			is = GameCanvas.instance.getClass().getResourceAsStream( "/pal" );
			is.skip( GfxManager.palOffsets[paletteId] );
			// The bytes land at palOffset, replacing the PLTE data and the four CRC bytes that
			// follow it in the PNG layout, so the chunk's checksum is replaced along with it.
			is.read( GfxManager.tempBuf, GfxManager.palOffset, GfxManager.palLengths[paletteId] );
			if( ( GfxManager.imageFlags[frameIndex] & 1 ) != 0 )
			{
				// The new variant's width also updates frameWidths, which all variants of a frame
				// share.
				GfxManager.palFrames[index] = new Sprite( Image.createImage( GfxManager.tempBuf, 0, GfxManager.tempBuf.length ) );
				GfxManager.frameWidths[frameIndex][0] = (short) ( (Sprite) ( GfxManager.palFrames[index] ) ).getWidth();
			}
			else
			{
				try
				{
					GfxManager.palFrames[index] = Image.createImage( GfxManager.tempBuf, 0, GfxManager.tempBuf.length );
					GfxManager.frameWidths[frameIndex][0] = (short) ( (Image) ( GfxManager.palFrames[index] ) ).getWidth();
				}
				catch( Exception e )
				{
				}
			}
			is.close();
		}
		catch( Exception e )
		{
			try
			{
				is.close();
			}
			catch( Exception eclose )
			{
			}
		}
		return;
	}

	/**
	 * Draws sprite id at (xPos, yPos) through gfxGraphics, using variant anim of its frame and,
	 * for Sprite frames, transform rot. Nothing is drawn when the frame is not loaded or any step
	 * throws.
	 */
	public static void drawSprite( int id, int xPos, int yPos, int anim, int rot )
	{
		short[] defs = GfxManager.spriteDefs[id];
		int subClipX = 0;
		int subClipY = 0;
		if( GfxManager.loadedFrames[defs[0]] == null )
		{
			return;
		}
		try
		{
			int clipX;int clipY;
			int drawX;int drawY;
			switch ( defs.length )
			{
				// Whole frame at the position with no clip of its own, so a clip set by the
				// caller, such as drawText's glyph box, applies.
				case 1:
					drawX = xPos;
					drawY = yPos;
					clipY = 0;
					clipX = 0;
					break;
				// Sub-rectangle: the clip is the rectangle's size at (xPos, yPos) and the frame is
				// shifted back by srcX and srcY. Def {12, 56, 0, 56, 47} at (10, 20) clips to (10,
				// 20, 56, 47) and draws the frame at (-46, 20).
				case 5:
					drawX = xPos - defs[1];
					drawY = yPos - defs[2];
					clipX = xPos;
					clipY = yPos;
					// With bit 2 of rot set the Sprite is drawn mirrored, so the rectangle's x is
					// measured from the right edge: with frame width 112 the example gives 10 -
					// (112 - 56 - 56) = 10.
					if( ( rot & 2 ) != 0 )
					{
						drawX = xPos - ( GfxManager.frameWidths[defs[0]][0] - defs[1] - defs[3] );
					}
					break;
				// Pivot form: the rectangle is placed so its pivot (defs[5], defs[6]) lands on
				// (xPos, yPos); mirrored, the pivot's x is measured from the rectangle's right
				// edge instead.
				case 7:
					clipX = xPos - defs[5];
					clipY = yPos - defs[6];
					drawX = xPos - defs[1] - defs[5];
					drawY = yPos - defs[2] - defs[6];
					if( ( rot & 2 ) != 0 )
					{
						clipX = xPos - ( defs[3] - defs[5] );
						drawX = xPos - ( GfxManager.frameWidths[defs[0]][0] - defs[1] - defs[3] ) - ( defs[3] - defs[5] );
					}
					break;
				default:
					clipX = 0;
					clipY = 0;
					return;
			}
			if( defs.length != 1 )
			{
				GfxManager.gfxGraphics.setClip( clipX, clipY, defs[3], defs[4] );
			}
			// Sprites apply rot and paint themselves; plain images ignore rot and are drawn with
			// top-left anchoring.
			if( ( GfxManager.imageFlags[defs[0]] & 1 ) != 0 )
			{
				Sprite s = (Sprite) GfxManager.loadedFrames[defs[0]][anim];
				s.setTransform( rot );
				s.setPosition( drawX, drawY );
				s.paint( GfxManager.gfxGraphics );
			}
			else
			{
				GfxManager.gfxGraphics.drawImage( (Image) GfxManager.loadedFrames[defs[0]][anim], drawX, drawY, Graphics.TOP | Graphics.LEFT );
			}
			// The clip is reset to the full 176 by 208 area after every draw.
			GfxManager.gfxGraphics.setClip( 0, 0, 176, 208 );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Sums glyph width plus letterSpacing per character, using only the base glyph of accented
	 * ones; two glyphs of width 8 with spacing 1 give 18.
	 */
	public static int textWidth( int fontId, String text, int letterSpacing )
	{
		int w = 0;
		int len = text.length();
		for( int i = 0; i < len; i++ )
		{
			w += letterSpacing + GfxManager.glyphTable[fontId][GfxManager.charToGlyph( text.charAt( i ) ) & 0xFF][1];
		}
		return w;
	}

	/**
	 * Draws text one glyph at a time from the font's sheet, clipping each glyph to its own box.
	 * Bit 0 of type centres on xPos, bit 1 right-aligns, bit 3 makes yPos the bottom of the line,
	 * and type >> 8 picks the palette variant of the font frame.
	 */
	public static void drawText( Graphics g, int fontId, String text, int xPos, int yPos, int letterSpacing, int type )
	{
		int highAccIni = 0;
		int highAccIniY = 0;
		int glyphY = yPos;
		int len = text.length();
		boolean acc = false;
		int index = 0;
		int cursor = 0;
		int glyph = 0;
		int variant = type >> 8;
		Graphics oldGfxGraphics = GfxManager.gfxGraphics;
		// drawSprite paints through gfxGraphics, so it points at g for the duration and is
		// restored at the end.
		GfxManager.gfxGraphics = g;
		if( ( type & 1 ) != 0 )
		{
			// Centered
			xPos -= ( GfxManager.textWidth( fontId, text, letterSpacing ) / 2 );
		}
		else
		if( ( type & 2 ) != 0 )
		{
			// Right aligned
			xPos -= GfxManager.textWidth( fontId, text, letterSpacing );
		}
		boolean alignBottom = ( type & 0x08 ) != 0;
		while( cursor < len )
		{
			// While an accent is pending the index from the previous pass is kept, already shifted
			// down to the accent glyph.
			if( !acc )
			{
				index = GfxManager.charToGlyph( text.charAt( cursor ) );
			}
			if( acc )
			{
				// Accent pass: the accent is offset from the base glyph's position by the
				// glyphOffsets row that the earlier charToGlyph call chose through accentRow.
				xPos += GfxManager.glyphOffsets[fontId][GfxManager.accentRow][0];
				glyphY += GfxManager.glyphOffsets[fontId][GfxManager.accentRow][1];
			}
			// Glyphs starting at or beyond x 176 are not drawn but still advance the position.
			if( xPos < 176 )
			{
				glyph = index & 255;
				// top is the glyph's offset below the line top; with bottom alignment maxHeight is
				// taken off so the line sits above yPos.
				int top = alignBottom ? GfxManager.glyphTable[fontId][glyph][4] - GfxManager.maxHeight[fontId] : GfxManager.glyphTable[fontId][glyph][4];
				g.setClip( xPos, glyphY + top, GfxManager.glyphTable[fontId][glyph][1], GfxManager.glyphTable[fontId][glyph][3] );

				// The sheet is shifted back by the glyph's x and y within it, so the glyph lands
				// inside the clip just set.
				GfxManager.drawSprite( GfxManager.fontImageIds[fontId], xPos - GfxManager.glyphTable[fontId][glyph][0], glyphY - GfxManager.glyphTable[fontId][glyph][2] + top, variant, 0 );
			}
			// An index above 255 carries an accent in its high byte: the base is drawn first, the
			// next pass draws the accent, then the position returns to just after the base.
			if( index <= 255 )
			{
				if( acc )
				{
					acc = false;
					xPos = highAccIni;
					glyphY = highAccIniY;
				}
				else
				{
					xPos += GfxManager.glyphTable[fontId][glyph][1];
					xPos += letterSpacing;
				}
				cursor++;
			}
			else
			{
				// The base letter is drawn, now draw its accent over it
				acc = true;
				// Where the next character starts, saved because the accent pass moves xPos and
				// glyphY.
				highAccIni = ( xPos + GfxManager.glyphTable[fontId][glyph][1] ) + letterSpacing;
				highAccIniY = glyphY;
				index >>= 8;
			}
		}
		g.setClip( 0, 0, 176, 208 );
		GfxManager.gfxGraphics = oldGfxGraphics;
	}

	// Accented letters return the base glyph in the low byte and the accent glyph in the next byte
	private static int charToGlyph( int ch )
	{
		// Letters map to 0-25 and 26-51, digits to 52-61 and the remaining listed characters to
		// fixed indices; anything unlisted becomes 91, the last glyph.
		if( ch >= 65 && ch <= 90 )
		{
			ch = ( ch - 65 );
		}
		else if( ch >= 97 && ch <= 122 )
		{
			ch = ( ( ch - 97 ) + 26 );
		}
		else if( ch >= 48 && ch <= 57 )
		{
			ch = ( ( ch - 48 ) + 52 );
		}
		else if( ch >= 192 && ch <= 196 )
		{
			// Accented form: 193 gives (193 - 192 + 83) << 8 | 0 = 21504, base glyph 0 in the low
			// byte and accent glyph 84 in the high byte.
			ch = ( 0 | ( ch - 192 + 83 ) << 8 );
			GfxManager.accentRow = 0;
		}
		else if( ch >= 200 && ch <= 202 )
		{
			ch = ( 4 | ( ch - 200 + 83 ) << 8 );
			GfxManager.accentRow = 1;
		}
		else if( ch == 203 )
		{
			// Written out with the same packing: 22276 is 87 << 8 | 4.
			ch = 22276;
			GfxManager.accentRow = 1;
		}
		else if( ch >= 204 && ch <= 206 )
		{
			ch = ( 8 | ( ch - 204 + 83 ) << 8 );
			GfxManager.accentRow = 2;
		}
		else if( ch == 207 )
		{
			ch = 22280;
			GfxManager.accentRow = 2;
		}
		else if( ch >= 210 && ch <= 214 )
		{
			ch = ( 14 | ( ch - 210 + 83 ) << 8 );
			GfxManager.accentRow = 3;
		}
		else if( ch >= 217 && ch <= 219 )
		{
			ch = ( 20 | ( ch - 217 + 83 ) << 8 );
			GfxManager.accentRow = 4;
		}
		else if( ch == 220 )
		{
			ch = 22292;
			GfxManager.accentRow = 4;
		}
		else if( ch >= 224 && ch <= 228 )
		{
			ch = ( 26 | ( ch - 224 + 83 ) << 8 );
			GfxManager.accentRow = 5;
		}
		else if( ch >= 232 && ch <= 234 )
		{
			ch = ( 30 | ( ch - 232 + 83 ) << 8 );
			GfxManager.accentRow = 6;
		}
		else if( ch == 235 )
		{
			ch = 22302;
			GfxManager.accentRow = 6;
		}
		else if( ch >= 236 && ch <= 238 )
		{
			ch = ( 0x51 | ( ch - 236 + 83 ) << 8 );
			GfxManager.accentRow = 7;
		}
		else if( ch == 239 )
		{
			ch = 22353;
			GfxManager.accentRow = 7;
		}
		else if( ch >= 242 && ch <= 246 )
		{
			ch = ( 0x28 | ( ch - 242 + 83 ) << 8 );
			GfxManager.accentRow = 8;
		}
		else if( ch >= 249 && ch <= 251 )
		{
			ch = ( 0x2E | ( ch - 249 + 83 ) << 8 );
			GfxManager.accentRow = 9;
		}
		else if( ch == 252 )
		{
			ch = 22318;
			GfxManager.accentRow = 9;
		}
		else if( ch == 209 )
			ch = 62;
		else if( ch == 241 )
			ch = 63;
		else if( ch == 199 )
			ch = 64;
		else if( ch == 231 )
			ch = 65;
		else if( ch == 223 )
			ch = 66;
		else if( ch == 33 )
			ch = 67;
		else if( ch == 34 )
			ch = 68;
		else if( ch == 40 )
			ch = 69;
		else if( ch == 41 )
			ch = 70;
		else if( ch == 46 )
			ch = 71;
		else if( ch == 44 )
			ch = 72;
		else if( ch == 47 )
			ch = 73;
		else if( ch == 58 )
			ch = 74;
		else if( ch == 59 )
			ch = 75;
		else if( ch == 63 )
			ch = 76;
		else if( ch == 95 )
			ch = 77;
		else if( ch == 161 )
			ch = 78;
		else if( ch == 191 )
			ch = 79;
		else if( ch == 45 )
			ch = 80;
		else if( ch == 43 )
			ch = 82;
		else if( ch == 39 )
			ch = 88;
		else if( ch == 96 )
			ch = 83;
		else if( ch == 180 )
			ch = 84;
		else
			ch = 91;
		return ch;
	}

	/**
	 * Wraps the strings named by txtIdArray to width w and draws them h apart from yPos down,
	 * revealing only the first textCharsParsed characters. Each line is drawn with type plus
	 * lineColors[i] in its high bits.
	 */
	public static void drawBubble( Graphics gObject, byte[] txtIdArray, int xPos, int yPos, int w, int fontId, int letterSpacing, int h, int type, int textCharsParsed )
	{
		int k = yPos;
		GfxManager.totalTextLen = 0;
		GfxManager.wrapText( txtIdArray, w, fontId, letterSpacing );
		if( GfxManager.wrappedLines == null )
		{
			return;
		}
		for( int i = 0; i < GfxManager.wrappedLines.length; i++ )
		{
			if( GfxManager.wrappedLines[i] == null )
			{
				return;
			}
			// length() - 1 leaves out one character per line, the break space wrapText keeps at
			// the end of a line.
			GfxManager.totalTextLen += GfxManager.wrappedLines[i].length() - 1;
			// The line holding the reveal point is cut and drawing stops: a line of length 6 that
			// brings the total to 5, with textCharsParsed 3, is drawn as its first 6 - 1 - (5 - 3)
			// = 3 characters.
			if( textCharsParsed < GfxManager.totalTextLen )
			{
				GfxManager.drawText( gObject, fontId, GfxManager.wrappedLines[i].substring( 0, ( GfxManager.wrappedLines[i].length() - 1 ) - ( GfxManager.totalTextLen - textCharsParsed ) ), xPos, k, letterSpacing, type | ( GfxManager.lineColors[i] << 8 ) );
				return;
			}
			GfxManager.drawText( gObject, fontId, GfxManager.wrappedLines[i], xPos, k, letterSpacing, type | ( GfxManager.lineColors[i] << 8 ) );
			k += h;
		}
	}

	/**
	 * Splits each string Main.strings[id] into wrappedLines at spaces, every id starting a
	 * new line. A line ends at the last space seen while the running width was under pWidth, once
	 * a later space is reached with the width at or over it.
	 */
	private static void wrapText( byte[] pText, int pWidth, int pFontId, int pLetterSpacing )
	{
		int nl = 0;
		int lWord = 0;
		int lWordI = 0;
		int lIni = 0;
		int pWidthTemp = 0;
		for( int i = 0; i < GfxManager.wrappedLines.length; i++ )
		{
			GfxManager.wrappedLines[i] = null;
		}
		for( int ltxt = 0; ltxt < pText.length; ltxt++ )
		{
			String txt = Main.strings[pText[ltxt]];
			while( lIni < txt.length() )
			{
				// Candidate break after a space, or after the final character, recorded only while
				// the width measured before this character is under the limit.
				if( ( txt.charAt( lIni ) == ' ' || lIni + 1 == txt.length() ) && pWidthTemp < pWidth )
				{
					lWordI = lIni + 1;
				}
				if( ( txt.charAt( lIni ) == ' ' && pWidthTemp >= pWidth ) || lIni + 1 == txt.length() )
				{
					// The emitted line ends at the candidate break and keeps its trailing space;
					// the width restarts as the measured width of the carried-over word from
					// lWordI up to this character.
					GfxManager.wrappedLines[nl] = txt.substring( lWord, lWordI );
					pWidthTemp = 0;
					for( int i = lWordI; i < lIni; i++ )
					{
						int glyph = GfxManager.charToGlyph( txt.charAt( i ) ) & 0xFF;
						pWidthTemp += GfxManager.glyphTable[pFontId][glyph][1] + pLetterSpacing;
					}
					nl++;
					lWord = lWordI;
					lWordI = lIni + 1;
				}
				if( lIni < txt.length() )
				{
					int glyph = GfxManager.charToGlyph( txt.charAt( lIni ) ) & 0xFF;
					pWidthTemp += GfxManager.glyphTable[pFontId][glyph][1] + pLetterSpacing;
				}
				lIni++;
				// Text left after the last break becomes the final line of this string.
				if( lIni >= txt.length() && lWord < lIni )
				{
					GfxManager.wrappedLines[nl] = txt.substring( lWord, lIni );
					nl++;
				}
			}
			lIni = 0;
			lWord = 0;
			lWordI = 0;
			pWidthTemp = 0;
		}
	}

	/**
	 * Drops all particles at once; the slot order stays a permutation, so later adds still find
	 * free slots.
	 */
	public static void resetParticles()
	{
		GfxManager.particleCount = 0;
	}

	public static void addParticle( int life, int x, int y, int vx, int vy, int ax, int ay, int w, int h, int vw, int vh, int r, int g, int b, int dr, int dg, int db, int type )
	{
		// At most 249 particles live; further calls are ignored.
		if( particleCount + 1 >= 250 )
			return;
		
		// The next free slot comes from the order list, so slots freed by drawParticles are
		// reused.
		char i = particleOrder[particleCount];
		
		particleAge[i] = 0;
		/* LS */particleLife[i] = life;
		
		/* X */particleX[i] = x * 176 / 176;
		/* Y */particleY[i] = y * 176 / 176;
		
		/* VX */particleVx[i] = vx * 176 / 176;
		/* VY */particleVy[i] = vy * 176 / 176;
		
		/* AX */particleAx[i] = ax * 176 / 176;
		/* AY */particleAy[i] = ay * 176 / 176;
		
		particleW[i] = w;
		particleH[i] = h;
		
		particleVw[i] = vw;
		particleVh[i] = vh;
		
		particleR[i] = r;
		particleG[i] = g;
		particleB[i] = b;
		
		particleDr[i] = dr;
		particleDg[i] = dg;
		particleDb[i] = db;
		
		particleType[i] = type;
		particleFrame[i] = 0;
		
		particleCount++;
	}

	/**
	 * Advances and draws every live particle in one pass, so each call is one simulation tick.
	 */
	public static void drawParticles( Graphics g )
	{
		int a = 0;
		
		while( a < particleCount )
		{
			char i = particleOrder[a];
			
			if( particleType[i] == -1 )
			{
				// Colour channels are in 1/64 units and drift by their deltas each tick; 16320
				// shows as 255.
				g.setColor( particleR[i] >> 6, particleG[i] >> 6, particleB[i] >> 6 );
				particleR[i] += particleDr[i];
				particleG[i] += particleDg[i];
				particleB[i] += particleDb[i];
			}
			
			// Acceleration is added to velocity first, then velocity to position, both in 1/64
			// units; the screen position then adds the camera fields plus 88 and 180.
			int rx = ( particleX[i] += particleVx[i] += particleAx[i] ) >> 6;
			int ry = ( particleY[i] += particleVy[i] += particleAy[i] ) >> 6;
			
			rx += Camera.offsetX + 88;
			ry += Camera.offsetY + 180;
			
			if( particleType[i] == -1 )
			{
				// BOX
				g.fillRect( rx, ry, ( particleW[i] += particleVw[i] ) >> 6, ( particleH[i] += particleVh[i] ) >> 6 );
			}
			else
			{
				// Animated particle: type 0 cycles 293, 294, 295, 295, 296, 296, wrapping by
				// modulo.
				int animIndex = particleFrame[i] % particleFrames[particleType[i]].length;
				
				GfxManager.drawSprite( particleFrames[particleType[i]][animIndex], rx, ry, 0, 0 );
			}
			
			particleFrame[i]++;
			
			// Age is compared before it is incremented, so a particle is drawn life + 2 times:
			// with life 3 it is removed after its fifth draw.
			if( particleAge[i]++ > particleLife[i] )
			{
				// Swap the dead particle to the end of the active list
				char t = particleOrder[a];
				
				// The dead slot swaps with the last live one and the count drops; a is not
				// advanced, so the moved particle is still updated this pass.
				particleOrder[a] = particleOrder[particleCount - 1];
				particleOrder[particleCount - 1] = t;
				
				particleCount--;
			}
			else
			{
				a++;
			}
		}
	}
}
