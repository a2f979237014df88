/*
 * Opens buffered readers and writers over files, defaulting to UTF-8, and reads or writes whole
 * files in one call. Writers wrap FileOutputStream, so opening one creates or truncates the file.
 * Callers own and must close what they receive, except in bufferToFile, which closes its own
 * writer.
 */
package jp.ac.ixteria.db.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ファイル入出力の道具．文字コードを指定しなければ UTF-8．
 */
public class IOUtility {
	public static final Charset CS_UTF8 = StandardCharsets.UTF_8;
	/**
	 * Charset.forName throws while this class initializes if the runtime has no MS932 charset.
	 */
	public static final Charset CS_MS932 = Charset.forName("MS932");

	/** file が null なら書いたものを捨てる PrintWriter を返す． */
	public static PrintWriter openPrintWriter(File file) throws FileNotFoundException {
		// A null file yields a writer that discards everything, so callers can write logs without
		// checking whether a file was given.
		if(file == null) return new PrintWriter(Writer.nullWriter());
		return new PrintWriter(openWriter(file, CS_UTF8));
	}

	public static PrintWriter openPrintWriter(File file, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
		if(file == null) return new PrintWriter(Writer.nullWriter());
		// Here the encoding is a charset name; an unknown name raises UnsupportedEncodingException
		// instead of falling back.
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding)));
	}

	public static Writer openWriter(File file) throws FileNotFoundException {
		return openWriter(file, CS_UTF8);
	}

	/**
	 * FileNotFoundException also covers a path that is a directory or a file that cannot be
	 * created.
	 */
	private static Writer openWriter(File file, Charset cs) throws FileNotFoundException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), cs));
	}

	public static Reader openReader(File file) throws FileNotFoundException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), CS_UTF8));
	}

	public static byte[] fileToByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void bufferToFile(File file, CharSequence buffer) throws IOException {
		bufferToFile(file, CS_UTF8, buffer);
	}

	public static void bufferToFile(File file, Charset cs, CharSequence buffer) throws IOException {
		// try-with-resources flushes the buffer and closes the stream even if append fails;
		// without the close, buffered text would never reach the file.
		try(Writer wr = openWriter(file, cs)) {
			wr.append(buffer);
		}
	}
}
