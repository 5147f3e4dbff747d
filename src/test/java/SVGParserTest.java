import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the MIDlet once under MicroEmulator's Headless host, as the phone would, and drives it.
 */
public class SVGParserTest {
	private static final String[] NAMES={"1a", "5", "bs", "circle", "coords", "f", "home", "j0j", "lr", "nytree", "p", "star", "t", "test1.2", "test1.6", "v1.4", "x3"};

	@BeforeClass
	public static void startMidlet() throws Exception {
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "SVGParser"});
		long end=System.currentTimeMillis()+20000;
		while((SVGParser.Main==null||SVGParser.Main.dsp==null||SVGParser.Main.dsp.getCurrent()==null)&&System.currentTimeMillis()<end) Thread.sleep(50);
	}

	@Test
	public void startShowsTheListOfDrawings() {
		assertSame(SVGParser.Main.Mn, SVGParser.Main.dsp.getCurrent());
		List mn=SVGParser.Main.Mn;
		assertEquals(NAMES.length+1, mn.size());
		for(int i=0;i<NAMES.length;i++) assertEquals(NAMES[i], mn.getString(i));
		assertEquals("Выход", mn.getString(NAMES.length));
	}
}
