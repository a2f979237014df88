/*
 * Builds gnuplot scripts for stacked histograms with one bar per x tic. Optional extras are a
 * narrow reference bar series (rdata) and a line graph on a second y axis (rightside). The plots
 * run through the worker pool held in Config. Callers fill in the values of data, rdata and
 * rightside, then call one of the makeHistogramOn methods, which hand an output file, a terminal
 * command and this graph to a worker. The worker writes the script into a buffer and passes it to
 * GnuPlot.plot. Config carries the worker count and the target x index that forces rightside
 * values to be drawn.
 */
package jp.ac.ixteria.edb.works;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.media.GnuPlot;
import jp.ac.ixteria.db.utlf.content.UDict;

public class WorksGraph {

    /**
     * Gnuplot実行用マルチタスクマネージャー
     *
     */
    private static final int NumberOfGraphMakers=16; //標準のワーカー数は16
    public static class Config extends TaskWorkers {
        /**
         * GnuPlot is initialized from the dictionary when the config is built, before any worker
         * runs a plot.
         */
        public Config(UDict dict){
            GnuPlot.initialize(dict);
        }
        public int target;
        int numOfMakers=NumberOfGraphMakers;
        /**
         * Takes effect only if called before initialize, which passes the count to setWorkers.
         */
        public void setNumberOfMakers(int n){numOfMakers=n;}
        public void initialize() {
            setWorkers(numOfMakers);
        }
        @Override
        public void terminate() {
            // Blocks until the started workers have finished.
            waitForWorkers();
        }
    }

    String title;
    String xlabel;
    int[] xtics;
    String ylabel;
    int xnumber;
    int ynumber;

    public double legend_margin=2.5;

    /**
     * One series: a name and per-x values, with chk marking which x positions of a rightside line
     * are drawn. The arrays have the length given to the constructor and start as "---", 0 and
     * false.
     */
    public static class Data {
        public String name;
        public String[] str;
        public double[] values;
        public boolean[] chk;
        public Data(String n, int xn){
            name=n;
            str=new String[xn];
            values=new double[xn];
            chk= new boolean[xn];
            for (int x = 0; x< xn; x++) {
                str[x] = "---";
                values[x] = 0;
                chk[x] = false;
            }
        }

    }

    public Data rdata;
    public Data[] data;
    public WorksGraph rightside =null;
    Config myConfig;

    public WorksGraph(Config config, String tit, String xn, int[] xt, String yn, String[] yt) {
        myConfig =config;

        title=tit;
        xlabel=xn;
        // The x count comes from the tic array and the series count from the label array; every
        // series is created here, so data has one entry per label.
        xnumber=xt.length;
        xtics=xt;
        ylabel=yn;
        ynumber=yt.length;
        data=new Data[ynumber];
        for(int y = 0; y< ynumber; y++){
            data[y]=new Data(yt[y], xnumber);
        }
    }

    /**
     * With acc true, returns the largest stacked total of the series at any one x; otherwise the
     * largest single value. rdata is compared in both modes, and the result is never below 0.0.
     * E.g. series values 3 and 4 at one x with rdata 5 give 7.0 stacked and 5.0 unstacked.
     */
    double getYMax(boolean acc) {
        double vmax = 0.0;
        if(acc) {
            for (int x = 0; x < xnumber; x++) {
                double sum=0.0;
                for(int y=0;y<ynumber;y++){
                    sum+=data[y].values[x];
                }
                if (sum > vmax) {
                    vmax = sum;
                }
                if (rdata!=null && rdata.values[x] > vmax) vmax = rdata.values[x];
            }
        }else{
            for(int x = 0; x< xnumber; x++) {
                for (int y = 0; y < ynumber; y++) {
                    if (vmax < data[y].values[x]) vmax = data[y].values[x];
                }
                if (rdata!=null && rdata.values[x]>vmax) vmax = rdata.values[x];
            }
        }
        return vmax;
    }




    public void makeHistogramOnPNG(File file) {
        // A Config worker produces the output; call Config.terminate to wait for the workers.
        myConfig.startWorker(
                (f, cmd, wg) -> makeHistogram(f, cmd, wg),
                new File(file+".png"),
                "set terminal png size 1024,768 " +
                "font '$GnuPlotFontDir/OTF/HiraginoMaruGoProN-W4.otf' 12",
                this,
                0
        );
    }

    public void makeHistogramOnPNG(File file,String xsize,String ysize) {
        myConfig.startWorker(
                (f, cmd, wg) -> makeHistogram(f, cmd, wg),
                new File(file+".png"),
                "set terminal png size "+xsize+","+ysize+" " +
                "font '"+"$GnuPlotFontDir"+"/OTF/HiraginoMaruGoProN-W4.otf' 12",
                this,
                0
        );
    }

    public void makeHistogramOnEPS(File file) {
        myConfig.startWorker(
                (f, cmd, wg) -> makeHistogram(f, cmd, wg),
                new File(file+".eps"),
                "set terminal postscript eps enhanced level1 color" +
                " size 4,3" +
                " font 'GothicBBB-Medium-UniJIS-UTF8-H'" +
                " 12",
                this,
                0
        );
    }

    private void makeHistogram(File file, String initcmd, WorksGraph wg) {
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        // The script is generated from wg, the graph passed to the worker, into an in-memory
        // buffer.
        wg.makeHistogram(pw);
        pw.close();

        try {
            GnuPlot.plot(file,initcmd,sw.getBuffer());
        } catch (IOException ex) {
            // A failure is only printed to standard error; the caller gets no signal.
            System.err.println(ex);
        }
    }

    private void makeHistogram(PrintWriter wr) {

        // The overlays are drawn as further plots in the same multiplot, so the axis settings made
        // before them are shared.
        boolean multiplot=(rdata!=null||rightside!=null);//マルチプロットにする
        wr.println("set title \""+title+"\"");
        wr.println("set xlabel \""+xlabel+"\"");
        wr.println("set ylabel \""+ylabel+"\" rotate by 90");
        wr.println("set datafile missing \"-\"");//データのない場所は"-"を代入
        wr.println("set key invert reverse Left outside");//凡例の位置
        wr.println("set key autotitle columnheader");//データ名を見出しから取得
        // Leaves headroom above the highest stacked bar or rdata value; e.g. a maximum of 9 gives
        // an upper limit of about 11.
        wr.println("set yrange [0:"+(getYMax(true)+1)*1.1+"]");//ヒストグラム縦軸の範囲（軸のスケール調整）
        wr.println("set auto x");
        wr.println("unset xtics");
        wr.println("set xtics");//X軸の目盛り表示（上の記述と順番に注意！）

        if(rightside !=null){
            wr.println("set ytics nomirror");
            wr.println("set y2tics nomirror");
            wr.println("set y2label \""+ rightside.ylabel +"\" rotate by 90");
            // For the right axis, a percentage line gets at least a 0 to 100 range, while other
            // lines get 25% headroom; e.g. a rightside maximum of 3 gives 5.0.
            double max=1;
            if(("パーセント").equals(rightside.ylabel)){
                max= rightside.getYMax(false);
                if(max<100) max=100;
            } else {
                max = (rightside.getYMax(false) + 1) * 1.25;
            }
            wr.println("set y2range [0:"+max+"]");
        }

        if(multiplot) wr.println("set multiplot");

        wr.println("set style data histogram");//plot スタイル変数
        wr.println("set style histogram rowstacked");
        wr.println("set style fill solid border -1");
        wr.println("set boxwidth 0.9");//ヒストグラムのバーの幅(0~1)
        // Leaves room to the right of the last bar for the key; e.g. 5 x tics and the default
        // margin of 2.5 give [-1:7.5].
        wr.println("set xrange [-1:"+(xnumber +legend_margin)+"]");
        wr.println("set key right top inside");
        wr.println("plot \\");
        for(int y=0;y<ynumber;y++){
            // One inline-data source per series, joined with line continuations except after the
            // last.
            wr.println("'-' using 2:xtic(1)" + (y < ynumber - 1 ? ",\\" : ""));
        }
        for(int y=0;y<ynumber;y++){
            // The first row is a header that autotitle columnheader turns into the key entry; each
            // block ends with the e line.
            wr.println("Item\t\""+ data[y].name +"\"");
            for(int x=0;x<xnumber;x++) wr.println(xtics[x]+"\t"+ data[y].values[x]);
            wr.println("e\t");
        }

        // Drawn as narrower bars over the stacked ones as a reference series, on the same y range.
        if(rdata!=null) {
            wr.println("set style data histogram");//plot スタイル変数
            wr.println("set style histogram rowstacked");
            wr.println("set style fill solid border 0");
            wr.println("set boxwidth 0.2");//ヒストグラムのバーの幅(0~1)
            wr.println("set key right center inside");
            wr.println("plot \\");
            wr.println("'-' using 2:xtic(1) lt 3");
            wr.println("Item\t\"" + rdata.name + "\"");
            for (int x = 0; x < xnumber; x++) wr.println(xtics[x] + "\t" + rdata.values[x]);
            wr.println("e\t");
        }

        if(rightside !=null){
            wr.println("set style data linespoints");
            wr.println("set key right bottom inside");
            wr.println("plot \\");
            for(int y=0;y< rightside.ynumber;y++){
                wr.println("'-' using 2:xtic(1) lw 2 lc rgb \"black\" axes x1y2" +
                        (y< rightside.ynumber -1 ? ",\\" : ""));
            }
            for(int y=0;y< rightside.ynumber;y++){
                wr.println("Item\t\""+ rightside.data[y].name +"\"");
                // Loops over this graph's xnumber while reading rightside.xtics, so rightside
                // needs at least as many tics. A value is written only where chk is set or at the
                // Config target index; elsewhere the field after the tab is left empty.
                for(int x=0;x<xnumber;x++){
                    wr.print(rightside.xtics[x]+"\t");
                    if(rightside.data[y].chk[x]||x== myConfig.target)
                        wr.print(rightside.data[y].values[x]);
                    wr.println();
                }
                wr.println("e\t");
            }
        }

        if(multiplot) wr.println("unset multiplot");

        wr.flush();
    }

}
