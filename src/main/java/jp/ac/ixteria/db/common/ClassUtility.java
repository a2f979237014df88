/*
 * Makes a class loadable on demand. A Downloader first probes for the class through its parent
 * loader. Failing that, it fetches each URL in turn into a temporary jar, wraps the jar in a
 * URLClassLoader and probes again. The first loader that finds the class is kept, so later calls
 * return at once.
 */
package jp.ac.ixteria.db.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 実行時に必要なクラスを用意する道具．
 */
public class ClassUtility {

	/**
	 * クラス className が読めなければ，urls の jar を取ってきてそこから読めるようにする．
	 */
	public static class Downloader {
		private final String className;
		private final String[] urls;
		private final ClassLoader parent;
		/**
		 * Null until download succeeds; after that it holds the loader that found the class, and
		 * being non-null short-circuits later calls.
		 */
		private ClassLoader loader = null;

		Downloader(String className, String[] urls, ClassLoader parent) {
			this.className = className;
			this.urls = urls;
			this.parent = parent != null ? parent : ClassUtility.class.getClassLoader();
		}

		/** クラスが読めるようになれば true．既に読めれば何も取ってこない． */
		public synchronized boolean download() {
			if(loader != null) return true;
			try {
				// initialize=false only checks that the class can be found, without running its
				// static initializer.
				Class.forName(className, false, parent);
				loader = parent;
				return true;
			} catch(ClassNotFoundException ex) {
			}
			for(String url : urls) {
				try(InputStream in = new URI(url).toURL().openStream()) {
					File jar = File.createTempFile("class-", ".jar");
					// Each attempt leaves its own temp file, deleted when the JVM exits; if the
					// probe in this jar fails, the loop moves on to the next URL.
					jar.deleteOnExit();
					Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
					ClassLoader cl = new URLClassLoader(new URL[]{ jar.toURI().toURL() }, parent);
					Class.forName(className, false, cl);
					loader = cl;
					// Also set as the calling thread's context loader, so code that resolves
					// classes through the context loader sees the downloaded jar.
					Thread.currentThread().setContextClassLoader(cl);
					return true;
				} catch(IOException | ReflectiveOperationException | java.net.URISyntaxException ex) {
					System.err.println("ClassUtility: " + url + ": " + ex);
				}
			}
			// False when the class is absent locally and no URL yielded it; with an empty urls
			// array this happens right after the local probe.
			return false;
		}
	}

	/** Apache POI (XSSF) */
	public static final Downloader poiXSSFLoader =
		createDownloader("org.apache.poi.xssf.usermodel.XSSFWorkbook", new String[0], null);

	public static Downloader createDownloader(String className, String[] urls, ClassLoader parent) {
		return new Downloader(className, urls, parent);
	}
}
