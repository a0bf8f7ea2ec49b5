/*
 * A Swing form for TV series works like the movie form but adds a season list, and it writes one
 * XML file per series under catalogo/series. initialize lays out the fields and wires Guardar. Its
 * listener takes the title code from the Netflix link and turns the "Temporada, capitulos; ..."
 * text into season elements. It then fetches two image names through getFilm and escapes user text
 * with the escapeXml imported from CatalogoNetflixPeliculas. Finally it writes the file and clears
 * the text fields. The root element is named film, the same as for movies.
 */
package net.taldevo;

import static net.taldevo.CatalogoNetflixPeliculas.escapeXml;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CatalogoNetflixSeries {
	/**
	 * Built by initialize; main reads it only to make the window visible.
	 */
	private JFrame frame;
	public static final String version = "v 1.10";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the AWT event dispatch thread, where Swing components
		// are meant to be created and changed.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CatalogoNetflixSeries window = new CatalogoNetflixSeries();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public CatalogoNetflixSeries() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setTitle(version);
		frame.setResizable(false);
		// The frame is taller than the movie form to make room for the season row, and the date
		// row and button are moved down to match.
		frame.setBounds(100, 100, 295, 392);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);

		JLabel lblNombreSerie = new JLabel("Nombre serie");
		lblNombreSerie.setBounds(10, 46, 133, 14);
		frame.getContentPane().add(lblNombreSerie);

		JLabel lblReferenciaImdb = new JLabel("Referencia IMDB");
		lblReferenciaImdb.setBounds(10, 180, 271, 14);
		frame.getContentPane().add(lblReferenciaImdb);

		JLabel lblNetflixCover = new JLabel("Netflix cover (IMAGEN)");
		lblNetflixCover.setBounds(10, 91, 271, 14);
		frame.getContentPane().add(lblNetflixCover);

		JLabel lblNetflixLink = new JLabel("Netflix LINK");
		lblNetflixLink.setBounds(10, 135, 271, 14);
		frame.getContentPane().add(lblNetflixLink);

		JFormattedTextField txtNombreSerie = new JFormattedTextField();
		txtNombreSerie.setBounds(10, 60, 271, 20);
		frame.getContentPane().add(txtNombreSerie);

		JFormattedTextField txtNetflixCover = new JFormattedTextField();
		txtNetflixCover.setBounds(10, 104, 271, 20);
		frame.getContentPane().add(txtNetflixCover);

		JFormattedTextField txtNetflixLink = new JFormattedTextField();
		txtNetflixLink.setBounds(10, 149, 271, 20);
		frame.getContentPane().add(txtNetflixLink);

		JFormattedTextField txtReferenciaImdb = new JFormattedTextField();
		txtReferenciaImdb.setBounds(10, 192, 271, 20);
		frame.getContentPane().add(txtReferenciaImdb);

		// Holds the season list as "season,episodes" pairs separated by semicolons, for example
		// "1,10;2,8".
		JFormattedTextField txtTemporadaCapitulos = new JFormattedTextField();
		txtTemporadaCapitulos.setBounds(10, 238, 271, 20);
		frame.getContentPane().add(txtTemporadaCapitulos);

		JButton btnGuardar = new JButton("Guardar");
		btnGuardar.setBounds(10, 312, 271, 40);
		frame.getContentPane().add(btnGuardar);

		// The date fields start filled and are not cleared after a save, so several entries in a
		// row keep the same date.
		JFormattedTextField date_day = new JFormattedTextField();
		date_day.setText("20");
		date_day.setToolTipText("");
		date_day.setBounds(111, 281, 50, 20);
		frame.getContentPane().add(date_day);

		JFormattedTextField date_month = new JFormattedTextField();
		date_month.setText("Octubre");
		date_month.setBounds(171, 281, 50, 20);
		frame.getContentPane().add(date_month);

		JFormattedTextField date_year = new JFormattedTextField();
		date_year.setText("2015");
		date_year.setBounds(231, 281, 50, 20);
		frame.getContentPane().add(date_year);

		JLabel lblFechaNetflixPublicacion = new JLabel("Fecha netflix publicacion");
		lblFechaNetflixPublicacion.setBounds(10, 269, 271, 14);
		frame.getContentPane().add(lblFechaNetflixPublicacion);

		JLabel lblSeries = new JLabel("SERIES");
		lblSeries.setHorizontalAlignment(SwingConstants.CENTER);
		lblSeries.setFont(new Font("Tahoma", Font.BOLD, 15));
		lblSeries.setBounds(10, 11, 271, 29);
		frame.getContentPane().add(lblSeries);

		JLabel lblTemporadaCapitulos = new JLabel("Temporada, capitulos; ...");
		lblTemporadaCapitulos.setBounds(10, 223, 151, 14);
		frame.getContentPane().add(lblTemporadaCapitulos);

		btnGuardar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Netflix title code from the link
				String[] linkParts = txtNetflixLink.getText().split("/");
				System.out.println(linkParts[4]);
				// XML seasons
				String seasons = "";
				// "1,10;2,8" splits into "1,10" and "2,8", which produce <season number='1'
				// episodes='10' /><season number='2' episodes='8' />. Every entry needs a comma,
				// and spaces around the values are kept as typed.
				String[] seas = txtTemporadaCapitulos.getText().split(";");
				for(String s : seas) {
					String[] parts = s.split(",");
					seasons = seasons + "<season number='" + escapeXml(parts[0]) + "' episodes='" + escapeXml(parts[1]) + "' />";
				}
				// XML document
				String doc = "<?xml version='1.0' encoding='ISO-8859-1'?>"
						+ "<film><title>" + escapeXml(txtNombreSerie.getText()) + "</title>"
						+ "<poster>https://scdn.nflximg.net/images/" + getFilm(linkParts[4])[1] + ".jpg</poster>"
						+ "<background>https://scdn.nflximg.net/images/" + getFilm(linkParts[4])[0] + ".jpg</background>"
						+ "<imdb>" + escapeXml(txtReferenciaImdb.getText()) + "</imdb>"
						+ "<netflix cover='" + escapeXml(txtNetflixCover.getText()) + "' src='" + escapeXml(txtNetflixLink.getText()) + "' />"
						+ seasons
						+ "<disponibility>" + escapeXml(date_day.getText()) + " " + escapeXml(date_month.getText()) + " "
						+ escapeXml(date_year.getText()) + "</disponibility>"
						+ "</film>";
				try {
				    // The folders are created first, because FileOutputStream cannot open a file
				    // in a directory that does not exist.
				    new File("catalogo/series").mkdirs();
					// Colons are removed from the series name to form the file name, so saving the
					// same name again overwrites that file.
					File f = new File("catalogo/series/" + txtNombreSerie.getText().replace(":", "") + ".xml");
					Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1"));
					w.write(doc);
					w.flush();
					w.close();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
				// The five text fields are cleared, including the season list; the date fields
				// keep their values.
				txtNombreSerie.setText(null);
				txtReferenciaImdb.setText(null);
				txtNetflixCover.setText(null);
				txtNetflixLink.setText(null);
				txtTemporadaCapitulos.setText(null);

			}
		});
	}

	/**
	 * Fetches the Netflix title page for the code through URLConnectionReader.getText and returns
	 * null when that gives null. Otherwise it returns a two-slot array of image names from the
	 * page's image URLs, matched the same way as in the movie form.
	 */
	public static String[] getFilm(String code) {
		String web = URLConnectionReader.getText("https://www.netflix.com/es/title/" + code);
		if (web != null) {
			Pattern pattern = Pattern.compile("https://scdn.nflximg.net/images/(.*?).jpg");
			Matcher matcher = pattern.matcher(web);
			String[] name = new String[2];
			int i = 0;
			int y = 0;
			// Only the first and third matches are kept: matches A, B, C give {A, C}. With fewer
			// than three matches name[1] stays null.
			while (matcher.find()) {
				if (i == 0 || i == 2) {
					name[y] = matcher.group(1);
					y++;
				}
				i++;
			}
			return name;
		} else {
			return null;
		}
	}
}
