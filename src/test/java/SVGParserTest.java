/*
 * Boots the SVGParser MIDlet once in MicroEmulator's headless host, then drives its menu, file
 * reading and canvases through the shared static SVGParser.Main. Tests run in name order, and the
 * exit test's leading z makes it run last, since the MIDlet is gone afterwards. Other tests build
 * SvgCanvas objects straight from SVG fragments. A canvas may still be drawing after it is built,
 * so checks poll its buffer until a pixel appears or a timeout passes, then assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once under MicroEmulator's Headless host, as the phone would, and drives it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SVGParserTest {
	/**
	 * Expected menu entries in order; the exit entry follows them, and index 3 is circle.
	 */
	private static final String[] NAMES={"1a", "5", "bs", "circle", "coords", "f", "home", "j0j", "lr", "nytree", "p", "star", "t", "test1.2", "test1.6", "v1.4", "x3"};

	/**
	 * Captured before any test runs, because tests sorting before the menu test change the current
	 * screen.
	 */
	private static Displayable shownAtStart;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The system class loader makes the SVGParser class the tests read Main from the same one
		// the emulator runs.
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "SVGParser"});
		// Up to 20 s for the MIDlet to set Main and its display and to show a first screen.
		await(20000, () -> SVGParser.Main!=null&&SVGParser.Main.dsp!=null&&SVGParser.Main.dsp.getCurrent()!=null);
		shownAtStart=SVGParser.Main.dsp.getCurrent();
	}

	@Test
	public void startShowsTheListOfDrawings() {
		assertSame(SVGParser.Main.menu, shownAtStart);
		List menu=SVGParser.Main.menu;
		// 17 drawings plus the exit entry make 18 items.
		assertEquals(NAMES.length+1, menu.size());
		for(int i=0;i<NAMES.length;i++) assertEquals(NAMES[i], menu.getString(i));
		assertEquals("Выход", menu.getString(NAMES.length));
	}

	@Test
	public void openingADrawingDrawsItsFile() throws Exception {
		// Selects circle and calls the handler directly, as the emulator would on a select key.
		SVGParser.Main.menu.setSelectedIndex(3, true);
		SVGParser.Main.commandAction(List.SELECT_COMMAND, SVGParser.Main.menu);
		await(5000, () -> SVGParser.Main.dsp.getCurrent() instanceof SvgCanvas);
		assertTrue(SVGParser.Main.dsp.getCurrent() instanceof SvgCanvas);
		SvgCanvas canvas=(SvgCanvas)SVGParser.Main.dsp.getCurrent();
		// circle.svg: a blue ring of width 3 with r=70, a red disc r=45, a yellow one r=20 last.
		awaitPixel(canvas, 88, 110, 0xFFFF00);
		// Stepping up from the yellow centre: 35 px lies inside the red r=45 only, 68 px lands on
		// the blue ring, and 55 px falls in the white gap between them.
		assertEquals(0xFF0000, pixel(canvas.buffer, 88, 75));
		assertEquals(0x0000FF, pixel(canvas.buffer, 88, 42));
		assertEquals(0xFFFFFF, pixel(canvas.buffer, 88, 55));
	}

	@Test
	public void russianTextIsReadFromWindows1251() {
		// Greater than 0 also requires the word not to start the file.
		assertTrue(SVGParser.Main.getStr("/svg/t.svg").indexOf(">Привет<")>0);
	}

	@Test
	public void key9TurnsThenMirrorsThenRestores() throws Exception {
		SvgCanvas canvas=new SvgCanvas("<rect x=\"0\" y=\"0\" width=\"30\" height=\"10\" fill=\"red\" /> ");
		// Waiting for the far corner (29, 9) ensures the whole rectangle is in the buffer before
		// it is copied.
		awaitPixel(canvas, 29, 9, 0xFF0000);
		Image buffer=canvas.buffer;
		int w=buffer.getWidth(), h=buffer.getHeight();
		int[] original=pixels(buffer);
		// Presses 1 and 3 swap width and height, press 4 mirrors the original left to right, and
		// press 5 restores it.
		for(int press=1;press<=5;press++){
			canvas.keyPressed(Canvas.KEY_NUM9);
			// rotatedBuffer is only checked after a paint, so each press is followed by one onto
			// an offscreen image.
			canvas.paint(Image.createImage(w, h).getGraphics());
			Image turned=canvas.rotatedBuffer;
			if(press==1||press==3){
				assertEquals(h, turned.getWidth());
				assertEquals(w, turned.getHeight());
			}
			int[] got=pixels(turned);
			// Each row is reversed: x=0 must equal the original's column w-1.
			if(press==4) for(int y=0;y<h;y++) for(int x=0;x<w;x++) assertEquals(original[y*w+w-1-x], got[y*w+x]);
			if(press==5) assertTrue(java.util.Arrays.equals(original, got));
		}
	}

	@Test
	public void backReturnsToTheList() throws Exception {
		// Two long drawings, the second opened while the first may still be drawn: each keeps its own.
		String first="", second="";
		// 1000 shapes keep the first canvas busy long enough for the second to start while it may
		// still draw.
		for(int k=0;k<1000;k++){
			first+=" <rect x=\"0\" y=\"0\" width=\"10\" height=\"10\" fill=\"red\" />";
			second+=" <rect x=\"20\" y=\"0\" width=\"10\" height=\"10\" fill=\"blue\" />";
		}
		SvgCanvas canvas=new SvgCanvas(first+" <circle cx=\"5\" cy=\"20\" r=\"3\" fill=\"lime\" /> ");
		SVGParser.Main.dsp.setCurrent(canvas);
		awaitCurrent(canvas);
		// backCommand is private, so it is read by reflection.
		Field back=SvgCanvas.class.getDeclaredField("backCommand");
		back.setAccessible(true);
		canvas.commandAction((Command)back.get(canvas), canvas);
		awaitCurrent(SVGParser.Main.menu);
		SvgCanvas next=new SvgCanvas(second+" <circle cx=\"25\" cy=\"20\" r=\"3\" fill=\"lime\" /> ");
		// The lime circle comes after every rectangle, so seeing it means that drawing reached its
		// end.
		awaitPixel(canvas, 5, 20, 0x00FF00);
		awaitPixel(next, 25, 20, 0x00FF00);
		// Each canvas stays white where only the other drawing's rectangles lie.
		assertEquals(0xFFFFFF, pixel(canvas.buffer, 25, 5));
		assertEquals(0xFFFFFF, pixel(next.buffer, 5, 5));
	}

	/** Runs last: choosing the list's exit entry ends the MIDlet. */
	@Test
	public void zExitEntryEndsTheMidlet() {
		// Index NAMES.length is the exit entry.
		SVGParser.Main.menu.setSelectedIndex(NAMES.length, true);
		SVGParser.Main.commandAction(List.SELECT_COMMAND, SVGParser.Main.menu);
		// A null context means the emulator no longer holds the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(SVGParser.Main));
	}

	@Test
	public void shapeRules() throws Exception {
		SvgCanvas canvas=new SvgCanvas(
				" <rect x=\"0\" y=\"100\" width=\"10\" height=\"10\" />"
				+" <circle cx=\"30\" cy=\"30\" r=\"20\" fill=\"none\" stroke=\"red\" />"
				+" <rect x=\"60\" y=\"10\" width=\"20\" height=\"20\" stroke=\"blue\" stroke-width=\"3\" fill=\"none\" />"
				+" <line x1=\"0\" y1=\"60\" x2=\"10\" y2=\"60\" stroke=\"red\" />"
				+" <rect x=\"100\" y=\"10\" width=\"20\" height=\"20\" />"
				+" <text x=\"0\" y=\"150\" fill=\"green\" font-size=\"8\">Hi there</text>"
				+" <circle cx=\"100\" cy=\"150\" r=\"5\" />"
				+" <circle cx=\"20\" cy=\"180\" r=\"5\" fill=\"crimson\" />"
				+" <circle cx=\"150\" cy=\"20\" r=\"10\" fill=\"purple\" /> ");
		// An unlisted seven-letter name (crimson) does not stop the drawing before the last shape.
		awaitPixel(canvas, 150, 20, 0x800080);
		// The top of the unfilled red circle is stroked while its centre stays white.
		assertEquals(0xFF0000, pixel(canvas.buffer, 30, 10));
		assertEquals(0xFFFFFF, pixel(canvas.buffer, 30, 30));
		// The 3-wide blue stroke reaches x=63, and x=64 is the unfilled inside.
		assertEquals(0x0000FF, pixel(canvas.buffer, 63, 20));
		assertEquals(0xFFFFFF, pixel(canvas.buffer, 64, 20));
		// A shape with neither fill nor stroke is filled black: first, after a line, after a text.
		assertEquals(0x000000, pixel(canvas.buffer, 5, 105));
		assertEquals(0x000000, pixel(canvas.buffer, 110, 20));
		assertEquals(0x000000, pixel(canvas.buffer, 100, 150));
		// Text whose fill is not last and whose content has a space is drawn.
		assertTrue(drawn(canvas.buffer, 0, 150));
	}

	@Test
	public void textWithoutFillAndMissingFileDrawNothing() throws Exception {
		// Only the second text has a fill, so only it should mark the buffer.
		SvgCanvas canvas=new SvgCanvas(" <text x=\"10\" y=\"150\">Word</text> <text x=\"100\" y=\"150\" fill=\"blue\">Mark</text> ");
		await(5000, () -> drawn(canvas.buffer, 100, 150));
		assertTrue(drawn(canvas.buffer, 100, 150));
		assertTrue(!drawn(canvas.buffer, 10, 150));
		// A missing resource reads as an empty string, and a canvas built from it stays blank.
		String missing=SVGParser.Main.getStr("/svg/missing.svg");
		assertEquals("", missing);
		assertTrue(!drawn(new SvgCanvas(missing).buffer, 0, 10));
	}

	/** Whether any pixel of the 40x10 box above the point (x, y) is other than white. */
	private static boolean drawn(Image img, int x, int y) {
		// 400 ints hold the 40x10 box, with 40 as the scan length.
		int[] box=new int[400];
		// The box starts 10 px above y, so it covers text drawn above its baseline.
		img.getRGB(box, 0, 40, x, y-10, 40, 10);
		for(int i=0;i<box.length;i++) if((box[i]&0xFFFFFF)!=0xFFFFFF) return true;
		return false;
	}

	/** Waits up to the given milliseconds for the condition; the caller asserts what it needs. */
	private static void await(long millis, BooleanSupplier done) throws InterruptedException {
		// On timeout it returns quietly and leaves failing to the caller's assert.
		long end=System.currentTimeMillis()+millis;
		while(!done.getAsBoolean()&&System.currentTimeMillis()<end) Thread.sleep(20);
	}

	private static void awaitCurrent(Object shown) throws InterruptedException {
		await(5000, () -> SVGParser.Main.dsp.getCurrent()==shown);
		assertSame(shown, SVGParser.Main.dsp.getCurrent());
	}

	private static void awaitPixel(SvgCanvas canvas, int x, int y, int color) throws InterruptedException {
		await(5000, () -> pixel(canvas.buffer, x, y)==color);
		assertEquals(color, pixel(canvas.buffer, x, y));
	}

	private static int pixel(Image img, int x, int y) {
		int[] rgb=new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so results compare with plain 0xRRGGBB values.
		return rgb[0]&0xFFFFFF;
	}

	private static int[] pixels(Image img) {
		// Row-major, so pixel (x, y) sits at y*width+x, as the mirror check indexes it.
		int[] rgb=new int[img.getWidth()*img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}
}
