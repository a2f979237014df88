/*
 * Runs gnuplot as an external process to draw a graph into a file. initialize stores configuration
 * text in static state. plot reads that state under the class lock and expands $key placeholders
 * in the terminal setup. It then feeds the setup, the output file, the script and a final "set
 * output" to gnuplot's standard input, and waits for it to exit.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * gnuplot でグラフを描く．設定(-graph-conf の UTLF の辞書)の鍵 "GnuPlot" が gnuplot のコマンド
 * (既定は "gnuplot")，その他の鍵の値は，描画の最初のコマンドの中の "$鍵" と置き換える
 * (例: $GnuPlotPNGFont，$GnuPlotEPSFont，$GnuPlotFontDir)．
 */
public class GnuPlot {
	private static String command = "gnuplot";
	private static final Map<String, String> variables = new HashMap<>();

	public static synchronized void initialize(UDict config) {
		if(config == null) return;
		// Every key with a text value becomes a variable, including GnuPlot itself; repeated calls
		// add to or overwrite earlier ones.
		for(String key : config.getKeySet()) {
			String value = config.getText(key, null);
			if(value != null) variables.put(key, value);
		}
		// Without a GnuPlot key the current command is kept.
		command = config.getText("GnuPlot", command);
	}

	/** initcmd (端末の設定)と script で file に描く． */
	public static void plot(File file, String initcmd, StringBuffer script) throws IOException {
		String init = initcmd;
		String cmd;
		// Copying the command and the expanded text inside the lock keeps a concurrent initialize
		// from mixing two settings into one run.
		synchronized(GnuPlot.class) {
			for(Map.Entry<String, String> v : variables.entrySet())
				init = init.replace("$" + v.getKey(), v.getValue());
			cmd = command;
		}
		// Output is discarded and errors go to this process's stderr, so neither pipe can fill up
		// and block gnuplot.
		Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try(PrintWriter wr = new PrintWriter(new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8))) {
			wr.println(init);
			// Doubling single quotes keeps the path a single quoted gnuplot string.
			wr.println("set output '" + file.getPath().replace("'", "''") + "'");
			wr.print(script);
			// Ends the script's last line before "set output", which closes the file.
			wr.println();
			wr.println("set output");
		}
		// Closing the writer ends gnuplot's input and lets it exit; waitFor runs only after that.
		try {
			int st = p.waitFor();
			// A non-zero exit status becomes an IOException naming the file.
			if(st != 0) throw new IOException("gnuplot: exit " + st + " (" + file + ")");
		} catch(InterruptedException ex) {
			// Restores the interrupt flag before wrapping the exception.
			Thread.currentThread().interrupt();
			throw new IOException(ex);
		}
	}
}
