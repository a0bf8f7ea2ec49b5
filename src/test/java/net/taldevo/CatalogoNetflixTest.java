package net.taldevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import netflix.NetflixTitlePages;

public class CatalogoNetflixTest {
	private static final String IMAGES = "https://scdn.nflximg.net/images/";
	/**
	 * The tests expect the saved file to be named after this title with only the colon dropped;
	 * the ampersand, apostrophe and angle brackets stay in the name.
	 */
	private static final String TITLE = "El niño: Tom & Jerry's <Parte 1>";
	/**
	 * The ampersand and quotes must survive a round trip through an XML attribute.
	 */
	private static final String COVER = "https://example.org/cubierta.jpg?a=1&b='2'";
	private static final String LINK = "https://www.netflix.com/title/70000001";

	@ClassRule
	public static TemporaryFolder pages = new TemporaryFolder();

	@BeforeClass
	public static void startNetflixStandIn() throws Exception {
		// Page 70000001 has three images, and read expects fondo as background and cartel as
		// poster. Page 70000002 has only two images.
		page("70000001", "fondo", "miniatura", "cartel");
		page("70000002", "fondo", "miniatura");
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		// The path is resolved against the basedir property. serve reads this same file and
		// password as its keystore, so the certificate the server presents is the one the client
		// trusts.
		System.setProperty("javax.net.ssl.trustStore", new File(System.getProperty("basedir"), "stubs/netflix/netflix.p12").getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Thread standIn = new Thread(() -> {
			try {
				NetflixTitlePages.serve(server, pages.getRoot());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// As a daemon, the blocking accept loop does not keep the JVM alive after the tests end.
		standIn.setDaemon(true);
		standIn.start();
	}

	private static void page(String code, String... images) throws Exception {
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (String image : images) {
			html.append("<img src=\"").append(IMAGES).append(image).append(".jpg\">\n");
		}
		// serve answers /es/title/<code> with <code>.html from this folder.
		Files.write(new File(pages.getRoot(), code + ".html").toPath(), html.append("</body></html>").toString().getBytes("UTF-8"));
	}

	/**
	 * Builds the program's window as main does, types the values into its text fields in their order,
	 * presses Guardar and returns all the text fields.
	 */
	private static List<JFormattedTextField> guardar(Class<?> program, String... values) throws Exception {
		// The window is built and changed on the event dispatch thread. invokeAndWait blocks until
		// the task finishes, and get returns the fields or rethrows the task's failure.
		FutureTask<List<JFormattedTextField>> task = new FutureTask<>(() -> {
			Field frame = program.getDeclaredField("frame");
			frame.setAccessible(true);
			List<JFormattedTextField> fields = new ArrayList<>();
			JButton button = null;
			// Only direct children of the content pane are collected, in their order, so values[i]
			// goes to the i-th text field.
			for (Component c : ((JFrame) frame.get(program.getConstructor().newInstance())).getContentPane().getComponents()) {
				if (c instanceof JFormattedTextField) {
					fields.add((JFormattedTextField) c);
				} else if (c instanceof JButton) {
					button = (JButton) c;
				}
			}
			for (int i = 0; i < values.length; i++) {
				fields.get(i).setText(values[i]);
			}
			button.doClick();
			return fields;
		});
		EventQueue.invokeAndWait(task);
		return task.get();
	}

	/** Reads a saved file and checks what films and series share, for TITLE, COVER and LINK on page 70000001. */
	private static Element read(String path, String imdb) throws Exception {
		Element film = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
		assertEquals(TITLE, text(film, "title"));
		assertEquals(IMAGES + "cartel.jpg", text(film, "poster"));
		assertEquals(IMAGES + "fondo.jpg", text(film, "background"));
		assertEquals(imdb, text(film, "imdb"));
		Element netflix = (Element) film.getElementsByTagName("netflix").item(0);
		assertEquals(COVER, netflix.getAttribute("cover"));
		assertEquals(LINK, netflix.getAttribute("src"));
		assertEquals("20 Octubre 2015", text(film, "disponibility"));
		return film;
	}

	private static String text(Element film, String tag) {
		// item(0) is the first matching element anywhere under film; a missing tag gives null and
		// then a NullPointerException.
		return film.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static List<String> texts(List<JFormattedTextField> fields) {
		List<String> texts = new ArrayList<>();
		for (JFormattedTextField field : fields) {
			texts.add(field.getText());
		}
		return texts;
	}

	@Test
	public void guardarPeliculaWritesItsFile() throws Exception {
		String path = "catalogo/films/El niño Tom & Jerry's <Parte 1>.xml";
		// Deleting the file first keeps a file from an earlier run from satisfying read.
		new File(path).delete();
		List<JFormattedTextField> fields = guardar(CatalogoNetflixPeliculas.class, TITLE, COVER, LINK, "tt0000001");
		read(path, "tt0000001");
		// After a successful save, the four input fields are cleared and the three date fields
		// keep 20, Octubre and 2015.
		assertEquals(Arrays.asList("", "", "", "", "20", "Octubre", "2015"), texts(fields));
		// A file that can't be written keeps what was typed.
		fields = guardar(CatalogoNetflixPeliculas.class, "Fahrenheit 9/11", COVER, LINK, "tt0000001");
		assertEquals(Arrays.asList("Fahrenheit 9/11", COVER, LINK, "tt0000001", "20", "Octubre", "2015"), texts(fields));
	}

	@Test
	public void guardarSerieWritesItsFileWithSeasons() throws Exception {
		String path = "catalogo/series/El niño Tom & Jerry's <Parte 1>.xml";
		new File(path).delete();
		// "1,10;2,8" must give two season elements: number 1 with 10 episodes, then number 2 with
		// 8 episodes.
		List<JFormattedTextField> fields = guardar(CatalogoNetflixSeries.class, TITLE, COVER, LINK, "tt0000002", "1,10;2,8");
		NodeList seasons = read(path, "tt0000002").getElementsByTagName("season");
		assertEquals(2, seasons.getLength());
		assertEquals("1 10", ((Element) seasons.item(0)).getAttribute("number") + " " + ((Element) seasons.item(0)).getAttribute("episodes"));
		assertEquals("2 8", ((Element) seasons.item(1)).getAttribute("number") + " " + ((Element) seasons.item(1)).getAttribute("episodes"));
		assertEquals(Arrays.asList("", "", "", "", "", "20", "Octubre", "2015"), texts(fields));
		fields = guardar(CatalogoNetflixSeries.class, "Fahrenheit 9/11", COVER, LINK, "tt0000002", "1,10");
		assertEquals(Arrays.asList("Fahrenheit 9/11", COVER, LINK, "tt0000002", "1,10", "20", "Octubre", "2015"), texts(fields));
	}

	@Test
	public void getFilmIsNullWithoutTitlePage() {
		assertNull(CatalogoNetflixPeliculas.getFilm("70000404"));
		assertNull(CatalogoNetflixSeries.getFilm("70000404"));
	}

	@Test
	public void getFilmLeavesSecondSlotNullUnderThreeImages() {
		assertArrayEquals(new String[] {"fondo", null}, CatalogoNetflixPeliculas.getFilm("70000002"));
		assertArrayEquals(new String[] {"fondo", null}, CatalogoNetflixSeries.getFilm("70000002"));
	}
}
