/*
 * Launches the packaged MIDlet jar in a headless emulator for each test, then drives it only
 * through the emulator's display: reading the current screen, firing its commands and list
 * selections, and filling text fields. A static HTTP server answers image downloads from the
 * bodies map, so a test registers PNG bytes under a path before asking the app to fetch that URL.
 * The requests counter shows whether any request arrived at all. Helpers poll the display with
 * bounded waits because the app changes screens on its own threads, so each step waits for a
 * screen before acting on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the packaged MIDlet in MicroEmulator headless and drives its screens as a user does; images
 * come from an HTTP server on 127.0.0.1.
 */
public class MyPhotoIT
{
	private static HttpServer server;
	/**
	 * Response bodies keyed by request path; a path missing here gets a 404 with no body.
	 */
	private static Map<String, byte[]> bodies=new HashMap<String, byte[]>();
	/**
	 * Volatile because the server's handler thread increments it while the test thread reads it.
	 */
	private static volatile int requests=0;
	/**
	 * The main menu list titled Select, captured in start() and used by open() for every menu
	 * entry.
	 */
	private List menu;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which url() reads back from the server address.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			requests++;
			byte[] body=bodies.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer that no body follows, which fits the 404 case; for
			// 200 the exact length is declared before writing.
			exchange.sendResponseHeaders(body==null?404:200, body==null?-1:body.length);
			OutputStream out=exchange.getResponseBody();
			if(body!=null)out.write(body);
			// Closing the body stream completes the exchange, also for a 404 with nothing written.
			out.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	//every test starts MyPhoto afresh, with empty record stores, and leaves the splash
	@Before
	public void start() throws Exception
	{
		// Reset shared server state so a test sees only its own bodies and request count.
		bodies.clear();
		requests=0;
		// The jar must already be built into target before the tests run.
		Headless.main(new String[]{new File("target/MyPhoto.jar").toURI().toString()});
		// Any Canvas counts as the splash; key presses go to whatever is current, so it must be
		// showing first.
		waitFor(Canvas.class, null);
		display().keyPressed(Canvas.KEY_NUM5);
		menu=waitFor(List.class, "Select");
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Polls every 100 ms, up to 100 times (about 10 s), returning the current displayable once it
	 * has the given type and, when title is non-null, exactly that title. On timeout the error
	 * names what was showing instead.
	 */
	private static <T> T waitFor(Class<T> type, String title) throws Exception
	{
		for(int i=0;i<100;i++)
		{
			Displayable current=display().getCurrent();
			if(type.isInstance(current)&&(title==null||title.equals(current.getTitle())))
				return type.cast(current);
			Thread.sleep(100);
		}
		throw new AssertionError("no "+type.getSimpleName()+" "+title+", showing "+display().getCurrent());
	}

	private static void waitForAlert(String text) throws Exception
	{
		// Any Alert counts; the check is only that its text contains the fragment, with the full
		// text as the failure message.
		String shown=waitFor(Alert.class, null).getString();
		assertTrue(shown, shown.contains(text));
	}

	/**
	 * Matches labels exactly among the commands the emulator shows for the current screen and
	 * fires the first match as if the user chose it.
	 */
	private static void press(String label)
	{
		for(Object ui: display().getCurrentUI().getCommandsUI())
		{
			Command command=((CommandUI)ui).getCommand();
			if(command.getLabel().equals(label))
			{
				display().commandAction(command, display().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command "+label);
	}

	/**
	 * Selects the first entry whose text equals item, so among equal names the earliest wins, then
	 * fires the implicit-list SELECT_COMMAND.
	 */
	private static void select(List list, String item)
	{
		for(int i=0;i<list.size();i++)
		{
			if(list.getString(i).equals(item))
			{
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no entry "+item);
	}

	/**
	 * The form title need not match the entry; password-guarded entries open a form titled
	 * Password.
	 */
	private Form open(String item, String title) throws Exception
	{
		select(menu, item);
		return waitFor(Form.class, title);
	}

	/**
	 * Fills the first texts.length items in order; each must be a TextField, so arguments follow
	 * the form's field order.
	 */
	private static void type(Form form, String... texts)
	{
		for(int i=0;i<texts.length;i++)
			((TextField)form.get(i)).setString(texts[i]);
	}

	//the image the SlideCanvas draws
	private static Image shown() throws Exception
	{
		Canvas canvas=waitFor(Canvas.class, null);
		// Reads the canvas's private field named image by reflection, so that field name and type
		// must stay as they are.
		java.lang.reflect.Field field=canvas.getClass().getDeclaredField("image");
		field.setAccessible(true);
		return (Image)field.get(canvas);
	}

	/**
	 * Polls every 50 ms, up to 100 times; tests tell images apart by width, since each PNG they
	 * serve has a distinct width.
	 */
	private static void waitForImage(int width) throws Exception
	{
		for(int i=0;i<100;i++)
		{
			Image image=shown();
			if(image!=null&&image.getWidth()==width)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("no image "+width+" wide");
	}

	private static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// An all-black RGB image; only its width and height matter to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static String url(String path)
	{
		// Reads the live port, so this works only after startServer.
		return "http://127.0.0.1:"+server.getAddress().getPort()+path;
	}

	private void download(String address) throws Exception
	{
		type(open("Download Image", "Download Image"), address);
		press("Download");
	}

	private void downloadAndShow(String path, int width) throws Exception
	{
		// Every image served is 10 high; only the width varies.
		bodies.put(path, png(width, 10));
		download(url(path));
		waitForImage(width);
	}

	//fills the password form of a menu entry and presses OK
	private void submit(String item, String... texts) throws Exception
	{
		// One TextField per text: View Image takes a password, Slide Show a password and an
		// interval, Set Password old, new and repeated new.
		type(open(item, "Password"), texts);
		press("OK");
	}

	//View Image with the default blank password lists these names
	private List assertListed(String... names) throws Exception
	{
		// A fresh store accepts the blank password; entries are checked in order and the list is
		// returned for selecting.
		submit("View Image", "");
		List images=waitFor(List.class, "Image");
		assertEquals(names.length, images.size());
		for(int i=0;i<names.length;i++)
			assertEquals(names[i], images.getString(i));
		return images;
	}

	@Test
	public void startShowsSplashThenMenu() throws Exception
	{
		assertEquals(6, menu.size());
		assertEquals("Download Image", menu.getString(0));
		assertEquals("About", menu.getString(5));
	}

	@Test
	public void exitDestroysMidlet() throws Exception
	{
		press("Exit");
		// After Exit the bridge holds no MIDlet access, which is taken as the MIDlet being
		// destroyed.
		assertNull(MIDletBridge.getMIDletAccess());
	}

	@Test
	public void downloadShowsAndStoresImage() throws Exception
	{
		bodies.put("/dir/a.png", png(20, 10));
		Form form=open("Download Image", "Download Image");
		String storage=((StringItem)form.get(1)).getText();
		// Free storage shows as a positive byte count with no leading zero.
		assertTrue(storage, storage.matches("Storage available: [1-9][0-9]* bytes"));
		type(form, url("/dir/a.png"));
		press("Download");
		waitForImage(20);
		assertListed("a.png");
	}

	@Test
	public void viewNeedsPasswordAndDeleteRemovesImage() throws Exception
	{
		downloadAndShow("/a.png", 20);
		downloadAndShow("/b.png", 30);
		submit("View Image", "wrong");
		// A wrong password ends on a canvas with a 16-wide image instead of the Image list;
		// assertListed then retries with the blank password.
		waitForImage(16);
		// Images list in download order; deleting the shown b.png leaves only a.png.
		select(assertListed("a.png", "b.png"), "b.png");
		waitForImage(30);
		press("Delete");
		waitForAlert("Image Deleted");
		assertListed("a.png");
	}

	//a show at 2 s shows a.png (20 wide), then b.png (30 wide) no sooner than 2 s later
	private void assertSlideShow() throws Exception
	{
		submit("Slide Show", "", "2");
		waitForImage(20);
		long first=System.currentTimeMillis();
		waitForImage(30);
		long interval=System.currentTimeMillis()-first;
		// 1800 rather than 2000 ms leaves slack for the 50 ms polling on both ends of the
		// measurement.
		assertTrue("second slide after "+interval+" ms", interval>=1800);
	}

	@Test
	public void slideShowShowsImagesInTurn() throws Exception
	{
		downloadAndShow("/a.png", 20);
		downloadAndShow("/b.png", 30);
		assertSlideShow();
		//started again while the first show's thread still sleeps
		Thread.sleep(1000);
		press("Back");
		assertSlideShow();
		//the menu key clears the image; painting the canvas then must not throw
		Canvas canvas=waitFor(Canvas.class, null);
		display().keyPressed(-6);
		waitFor(List.class, "Select");
		// Paint is called directly on a 1x1 image's graphics because the canvas is no longer
		// current.
		canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, Image.createImage(1, 1).getGraphics());
	}

	@Test
	public void setPasswordReplacesOldPassword() throws Exception
	{
		submit("Set Password", "", "pw", "pw");
		waitForAlert("Password changed.");
		submit("Set Password", "pw", "pw2", "pw2");
		waitForAlert("Password changed.");
		submit("View Image", "pw2");
		// pw2 is accepted and finds nothing downloaded, while the old pw is refused and ends on
		// the 16-wide canvas.
		waitForAlert("No Image Store");
		submit("View Image", "pw");
		waitForImage(16);
	}

	@Test
	public void setPasswordRefusesWrongOldOrUnequalNew() throws Exception
	{
		submit("Set Password", "x", "pw", "pw");
		waitForAlert("Incorrect Old Password.");
		submit("Set Password", "", "pw", "pv");
		waitForAlert("New Password is not equals in both field.");
		// Neither refused attempt changed the password, so the blank one still opens View Image.
		submit("View Image", "");
		waitForAlert("No Image Store");
	}

	@Test
	public void instructionAndAboutShowVersionAndDemo() throws Exception
	{
		String instruction=((StringItem)open("Instruction", "Instruction").get(0)).getText();
		assertTrue(instruction.endsWith("Demo version only allow you to save two images."));
		String about=((StringItem)open("About", "About").get(0)).getText();
		assertTrue(about, about.contains("Version 0.0")&&about.endsWith("\nDemo version"));
	}

	@Test
	public void downloadRefusesBadUrlStatusAndBody() throws Exception
	{
		// A non-HTTP scheme, a 404 and a body that isn't image data each end in an alert and store
		// nothing.
		download("ftp://127.0.0.1/a.png");
		waitForAlert("Unsupported media");
		download(url("/missing.png"));
		waitForAlert("HTTP Response Code = 404");
		bodies.put("/text.png", "not an image".getBytes());
		download(url("/text.png"));
		waitForAlert("IllegalArgumentException");
		// With nothing stored, Slide Show alerts straight from the menu, before any password form.
		select(menu, "Slide Show");
		waitForAlert("No Image Store");
	}

	@Test
	public void cancelBeforeRequestStoresNothing() throws Exception
	{
		bodies.put("/a.png", png(20, 10));
		download(url("/a.png"));
		waitFor(Form.class, "Download");
		//the download thread clears the flag as it starts
		Thread.sleep(100);
		press("Cancel");
		waitFor(List.class, "Select");
		//past the thread's 500 ms cancel checkpoint
		Thread.sleep(1000);
		// Zero requests means the cancel took effect before the app opened a connection.
		assertEquals(0, requests);
	}

	@Test
	public void demoBuildStoresTwoImagesOnly() throws Exception
	{
		downloadAndShow("/a.png", 20);
		downloadAndShow("/b.png", 30);
		// With two images stored, Download Image opens a Demo version form instead of the download
		// form.
		String text=((StringItem)open("Download Image", "Demo version").get(0)).getText();
		assertEquals("Demo version only allow storing two images.", text);
	}

	@Test
	public void slideShowRefusesZeroInterval() throws Exception
	{
		downloadAndShow("/a.png", 20);
		// Both a plain and a zero-padded zero are refused, so the check holds for the numeric
		// value and not just the text "0".
		for(String interval: new String[]{"0", "00"})
		{
			submit("Slide Show", "", interval);
			waitForAlert("Please input time interval in second.");
		}
	}

	@Test
	public void sameFileNameOpensEachImage() throws Exception
	{
		downloadAndShow("/same/a.png", 20);
		downloadAndShow("/same/a.png", 30);
		select(assertListed("a.png", "a.png"), "a.png");
		// The first of two equal names opens the first download (20 wide); after deleting it the
		// remaining entry opens the 30-wide one, so entries are told apart by position, not name.
		assertEquals(20, shown().getWidth());
		press("Delete");
		waitForAlert("Image Deleted");
		select(assertListed("a.png"), "a.png");
		assertEquals(30, shown().getWidth());
	}
}
