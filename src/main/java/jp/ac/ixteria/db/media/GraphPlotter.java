/*
 * Generates gnuplot scripts for stacked histograms and radar charts from series of per-x values
 * and renders them to PNG or EPS files on worker threads. A plotter holds ynumber series of
 * xnumber points each. An optional reference series, rdata, is overlaid as narrow bars, and an
 * optional second plotter, rightside, is drawn as line points on a second y-axis. Each make call
 * queues a worker that writes the script into a string buffer and passes it to GnuPlot.plot with a
 * terminal setting. Config.initialize must run before plots are queued, and Config.terminate waits
 * for them to finish.
 */
package jp.ac.ixteria.db.media;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * グラフを生成するクラス。
 */
public class GraphPlotter {
    private static final String GNUPLOT_PATH = "/usr/local/bin/gnuplot";
    /**
     * A shared worker count read by Config.initialize; the two-argument Config constructor raises
     * it to 64 for every Config created afterwards.
     */
    private static int NumberOfGraphMakers = 3;

    public static class Config extends TaskWorkers {
        /**
         * The index of an x position whose right-axis values are printed even when its chk flag is
         * false.
         */
        public int target;

        public Config(UDict dict) {
            GnuPlot.initialize(dict);
        }

        /**
         * Same as the one-argument constructor, but it also sets the static worker count to 64.
         */
        public Config(UDict dict, boolean ggp) {
            GnuPlot.initialize(dict);
            NumberOfGraphMakers = 64;
        }

        /**
         * Must be called before any make method queues work.
         */
        public void initialize() {
            setWorkers(NumberOfGraphMakers);
        }

        public void terminate() {
            waitForWorkers();
        }
    }

    /**
     * データ。
     */
    public static class Data {
        public String name;
        public String[] str;
        public double[] values;
        /**
         * Per-x flags: in a right-side series, only points flagged here or at Config.target get a
         * value printed.
         */
        public boolean[] chk;
        /**
         * The per-x spread, printed as the error-bar column when with_errorbars is set on the
         * right-side plotter.
         */
        public double[] sd;

        public Data(String name, int count) {
            this.name = name;
            str = new String[count];
            Arrays.fill(str, "---");
            values = new double[count];
            Arrays.fill(values, 0);
            chk = new boolean[count];
            Arrays.fill(chk, false);
            sd = new double[count];
            Arrays.fill(sd, 0);
        }
    }

    /**
     * コンストラクタ。
     * @param title	タイトル
     * @param xlabel	x軸の項目名
     * @param xtics_str	x軸の項目の文字配列(int型と非互換)
     * @param ylabel	y軸の項目名
     * @param ynames	y軸の項目配列
     */
    public GraphPlotter(Config myConfig, String title, String xlabel, String xtics_str[], String ylabel, String ynames[]) {
        this.myConfig = myConfig;

        this.title = title;

        this.xlabel = xlabel;
        xnumber = xtics_str.length;
        // xtics stays null in this case, which tells the writers to emit quoted string labels.
        this.xtics_str = xtics_str;

        this.ylabel = ylabel;
        ynumber = ynames.length;
        // Each series gets its own zero-filled arrays of length xnumber.
        data = new Data[ynumber];
        for (int y = 0; y < ynumber; ++y) {
            data[y] = new Data(ynames[y], xnumber);
        }
    }

    /**
     * コンストラクタ。
     * @param title	タイトル
     * @param xlabel	x軸の項目名
     * @param xtics	x軸の項目の配列(int型)
     * @param ylabel	y軸の項目名
     * @param ynames	y軸の項目配列
     */
    public GraphPlotter(Config myConfig, String title, String xlabel, int xtics[], String ylabel, String ynames[]) {
        this.myConfig = myConfig;

        this.title = title;

        this.xlabel = xlabel;
        xnumber = xtics.length;
        // xtics_str stays null in this case, so the writers print these integers unquoted as x
        // labels.
        this.xtics = xtics;

        this.ylabel = ylabel;
        ynumber = ynames.length;
        data = new Data[ynumber];
        for (int y = 0; y < ynumber; ++y) {
            data[y] = new Data(ynames[y], xnumber);
        }
    }

    /**
     * データが数値の範囲。
     */
    public static class Range {

        double min;
        double max;

        public Range(double min, double max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Widens the histogram's x range past the last bar, giving a range of [-1, xnumber +
     * legend_margin].
     */
    public double legend_margin = 2.5;
    public Data rdata;
    public Data[] data;
    public GraphPlotter rightside = null;
    public int npoints;
    public boolean with_errorbars;
    Config myConfig;
    String title;
    String xlabel;
    int[] xtics;
    String[] xtics_str;
    String ylabel;
    int xnumber;
    int ynumber;
    Range xrange;
    /**
     * Only max is read, and only by the radar chart, where it overrides the computed radius.
     */
    public Range yrange;
    double yMax = 0;
    /**
     * When true, getYMax returns yMax unchanged instead of scanning the data.
     */
    boolean yMax_set = false;

    void setYMax(double ymax) {
        yMax = ymax;
        yMax_set = true;
    }

    /**
     * With acc true, takes the largest per-x sum over all series, as stacked bars need; otherwise
     * takes the largest single value. Either way, rdata values also count and the result never
     * falls below 0. For example, series {1,3} and {2,1} give 4 when stacked and 3 otherwise.
     */
    double getYMax(boolean acc) {
        double vmax = 0;
        if (yMax_set) {
            return yMax;
        }
        if (acc) {
            for (int x = 0; x < xnumber; ++x) {
                double sum = 0;
                for (int y = 0; y < ynumber; ++y) {
                    sum += data[y].values[x];
                }
                if (sum > vmax) {
                    vmax = sum;
                }
                if (rdata != null && rdata.values[x] > vmax) {
                    vmax = rdata.values[x];
                }
            }
        } else {
            for (int x = 0; x < xnumber; ++x) {
                for (int y = 0; y < ynumber; ++y) {
                    if (vmax < data[y].values[x]) {
                        vmax = data[y].values[x];
                    }
                }
                if (rdata != null && rdata.values[x] > vmax) {
                    vmax = rdata.values[x];
                }
            }
        }
        return vmax;
    }

    @FunctionalInterface
    private interface GraphDrawer {
        void draw(PrintWriter wr);
    }
    /**
     * The drawer runs inside the worker, so the script reflects the fields as they are at run
     * time; an IOException from gnuplot is printed and not rethrown.
     */
    private void makeOn(File png, GraphDrawer drawer, String gnuplotopt) {
myConfig.startWorker(q -> {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        drawer.draw(wr);
        wr.close();
        try {
            GnuPlot.plot(png, gnuplotopt, sw.getBuffer());
        } catch (IOException ex) {
            System.err.println(ex);
        }
},myConfig, 0);
    }

    public void makeHistogramOnPNG(File gif) {
        // Appends .png to the given path, so out becomes out.png; the $-prefixed font names go to
        // GnuPlot.plot as written.
        makeOn(new File(gif + ".png"), this::makeHistogram, "set terminal png size 2048,768 font '$GnuPlotPNGFont' 12");
    }
    public void makeHistogramOnEPS(File gif) {
        makeOn(new File(gif + ".eps"), this::makeHistogram, "set terminal postscript eps enhanced level1 color size 4,3 font '$GnuPlotEPSFont' 12");
    }
    public void makeRadarChartOnPNG(File gif) {
        makeOn(new File(gif + ".png"), this::makeRadarChart, "set terminal png size 1536,768 font '$GnuPlotPNGFont' 12");
    }
    public void makeRadarChartOnEPS(File gif) {
        makeOn(new File(gif + ".eps"), this::makeRadarChart, "set terminal postscript eps enhanced level1 color size 4,3 font '$GnuPlotEPSFont' 12");
    }

    String graph_colors[] = null;

    /**
     * Colors map to line types 1 to n in order; without them the histogram sets only type 1 to
     * light-cyan and the radar chart keeps gnuplot's defaults.
     */
    public void setColors(String c[]) {
        graph_colors = c;
    }

    /**
     * Writes one stacked-bar plot with inline data blocks, then, in multiplot mode, overlays the
     * rdata and rightside plots on the same canvas.
     */
    private void makeHistogram(PrintWriter wr) {
        boolean mp = ((rdata != null) || (rightside != null));

        wr.println("set title \"" + title + "\"");

        wr.println("set xlabel \"" + xlabel + "\"");
        wr.println("set ylabel \"" + ylabel + "\" rotate by 90");
        wr.println("set datafile missing \"-\"");
        wr.println("set key invert reverse Left outside");
        wr.println("set key autotitle columnheader");
        if (yMax_set) {
            wr.println("set yrange [0:" + getYMax(true) + "]");
        } else {
            // Without a fixed maximum, the top of the range gets headroom: a stacked peak of 9
            // gives a top of about 11.
            wr.println("set yrange [0:" + (getYMax(true) + 1) * 1.1 + "]");
        }
        wr.println("set auto x");
        wr.println("unset xtics");
        wr.println("set xtics rotate by 90 right");
        if (rightside != null) {
            wr.println("set ytics nomirror");
            wr.println("set y2tics nomirror");
            wr.println("set y2label \"" + rightside.ylabel + "\" rotate by 90");
            double max = 1;
            // A percentage right axis runs to at least 100. Any other right axis gets headroom
            // with a factor of 1.25, so a peak of 3 gives 5.
            if ("パーセント".equals(rightside.ylabel)) {
                max = rightside.getYMax(false);
                if (max < 100) max = 100;
            } else {
                max = (rightside.getYMax(false) + 1) * 1.25;
            }
            wr.println("set y2range [0:" + max + "]");
        }
        if (mp) wr.println("set multiplot");

        wr.println("set style data histogram");
        wr.println("set style histogram rowstacked");
        // With more than 200 x positions, bars are drawn without a border.
        if (xnumber > 200) {
            wr.println("set style fill solid");
        } else {
            wr.println("set style fill solid border -1");
        }
        if (graph_colors != null) {
            for (int c = 0; c < graph_colors.length; ++c) {
                wr.println("set linetype " + (c + 1) + " lc rgb \"" + graph_colors[c] + "\" lw 2");
            }
        } else {
            wr.println("set linetype 1 lc rgb \"light-cyan\"");
        }
        wr.println("set boxwidth 0.9");

        wr.println("set xrange [-1:" + (xnumber + legend_margin) + "]");
        wr.println("set key right top inside");

        wr.println("plot \\");
        // Writes one '-' source per series, each line but the last ending in a continuation so all
        // form one plot command. The data blocks then follow in the same order, each headed by a
        // column-header row and closed by e.
        for (int y = 0; y < ynumber; ++y) {
            wr.println("'-' using 2:xtic(1) " + ((y < ynumber - 1) ? ",\\" : ""));
        }
        for (int y = 0; y < ynumber; ++y) {
            wr.println("Item\t\"" + data[y].name + "\"");
            for (int x = 0; x < xnumber; ++x) {
                // Labels come from xtics_str, quoted, when it is present; otherwise they come from
                // the integer xtics.
                if (xtics_str == null) {
                    wr.println(xtics[x] + "\t" + data[y].values[x]);
                } else {
                    wr.println("\"" + xtics_str[x] + "\"\t" + data[y].values[x]);
                }
            }
            wr.println("e\t");
        }

        // The reference series is drawn as bars of width 0.2 in line type 3 over the main bars.
        if (rdata != null) {
            wr.println("set style data histogram");
            wr.println("set style histogram rowstacked");
            wr.println("set style fill solid border 0");
            wr.println("set boxwidth 0.2");
            wr.println("set key right center inside");
            wr.println("plot \\");
            wr.println("'-' using 2:xtic(1) lt 3 ");
            wr.println("Item\t\"" + rdata.name + "\"");
            for (int x = 0; x < xnumber; ++x) {
                if (xtics_str == null) {
                    wr.println(xtics[x] + "\t" + rdata.values[x]);
                } else {
                    wr.println("\"" + xtics_str[x] + "\"\t" + rdata.values[x]);
                }
            }
            wr.println("e\t");
        }

        if (rightside != null) {
            wr.println("set style data linespoints");
            wr.println("set pointsize 2");
            wr.println("set key right bottom inside");
            wr.println("plot \\");
            for (int y = 0; y < rightside.ynumber; ++y) {
                String color_name[] = {"black", "red", "green", "blue"};
                String col = color_name[y % color_name.length];
                if (rightside.with_errorbars) {
                    wr.println("'-' using 2:3:xtic(1) with errorbars lw 2 lc rgb \"" + col + "\" axes x1y2" + ((y < rightside.ynumber - 1) ? ",\\" : ""));
                } else {
                    wr.println("'-' using 2:xtic(1) lw 2 lc rgb \"" + col + "\" axes x1y2" + ((y < rightside.ynumber - 1) ? ",\\" : ""));
                }
            }
            // Rows use rightside's own labels but this plotter's xnumber, so rightside needs at
            // least that many points.
            for (int y = 0; y < rightside.ynumber; ++y) {
                wr.println("Item\t\"" + rightside.data[y].name + "\"");
                for (int x = 0; x < xnumber; ++x) {
                    if (rightside.xtics_str == null) {
                        wr.print(rightside.xtics[x] + "\t");
                    } else {
                        wr.print("\"" + rightside.xtics_str[x] + "\"\t");
                    }
                    // Points that are unflagged and not at target print only the label, leaving
                    // the value column empty.
                    if (rightside.data[y].chk[x] || x == myConfig.target) {
                        wr.print(rightside.data[y].values[x]);
                        if (rightside.with_errorbars) {
                            wr.print("\t" + rightside.data[y].sd[x]);
                        }
                    }
                    wr.println();
                }
                wr.println("e\t");
            }
        }
        if (mp) wr.println("unset multiplot");
        wr.flush();
    }

    /**
     * Draws each x point as a petal-shaped filled sector whose length is its value, around a polar
     * grid, with labels placed at 1.15 times the radius.
     */
    private void makeRadarChart(PrintWriter wr) {
        boolean mp = ((rdata != null) || (rightside != null));
        int datapoints = xnumber;
        wr.println("unset border");
        wr.println("set angles degrees");
        wr.println("set polar");
        // Uses integer division, so 6 points give a 60-degree grid, more than 360 points give 0,
        // and zero points throw ArithmeticException.
        wr.println("set grid polar " + 360 / datapoints);
        wr.println("set grid ls 10");
        wr.println("set style data filledcurves");
        wr.println("set style fill transparent solid 0.1");
        if (graph_colors != null) {
            for (int c = 0; c < graph_colors.length; ++c) {
                wr.println("set linetype " + (c + 1) + " lc rgb \"" + graph_colors[c] + "\" lw 2");
            }
        }
        // The radius is the largest single value, or yrange.max when set, raised to at least 1 and
        // then truncated to an int for the axis ranges.
        double rmax = getYMax(false);
        if (yrange != null) rmax = yrange.max;
        if (rmax < 1) rmax = 1;
        wr.println("set xrange [-" + (int) rmax + ":" + (int) rmax + "]");
        wr.println("set yrange [-" + (int) rmax + ":" + (int) rmax + "]");
        wr.println("set rrange [0:" + (int) rmax + "]");
        wr.println("set rtics axis");
        wr.println("unset xtics");
        wr.println("unset ytics");
        wr.println("set rtics 0, 20, 100 #(\"\" 20, \"\" 40, \"\" 60, \"\" 80, \"\" 100)");
        wr.println("set size square");
        wr.println("set title \"" + title + "\"");
        wr.println("set_label(x, text) = sprintf(\"set label '%s' at (" + (rmax * 1.15) + "*cos(%f)), (" + (rmax * 1.15) + "*sin(%f)) center\", text, x, x)");
        // Angles start at 360*2/n and step down by 360/n per point, so points run clockwise; with
        // 4 points, labels sit at 180, 90, 0 and -90 degrees.
        double aa = 2;
        for (int i = 0; i < xnumber; ++i) {
            String v = (xtics_str == null) ? String.valueOf(xtics[i]) : xtics_str[i];
            wr.println("eval set_label(" + (360 * aa / datapoints) + ", \"" + v + "\")");
            aa--;
        }
        wr.println("set multiplot");
        for (int y = 0; y < ynumber; ++y) {
            String color_name[] = {"dark-green", "red", "orange", "blue", "dark-yellow", "purple"};
            aa = 2;
            for (int x = 0; x < xnumber; ++x) {
                String col = color_name[x % color_name.length];
                int angle = (int) (360 * aa / datapoints);
                double v = data[y].values[x];
                // Half the sector width in whole degrees: with 6 points r is 30, and the
                // cos(3*(t-angle)) factor reaches zero at angle±30, closing the petal at the
                // sector edges.
                int r = (360 / (datapoints * 2));
                wr.println("plot [" + (angle - r) + ":" + (angle + r) + "] " + v + "*(cos(" + (datapoints / 2) + "*(t-" + angle + "))**0.333)*cos(t-" + angle + ") with filledcurves title \"\" fillstyle transparent solid 0.75 lc \"" + col + "\"");
                aa--;
            }
            // After each series' petals, a red circle is drawn at half the radius.
            wr.println("plot " + (rmax / 2.0) + " notitle lc \"red\"");
        }
        wr.println("unset multiplot");

        wr.flush();
    }
}
