/*
 * Registers six printers, one per style (CAPTION, STANDARD) for each of the XNs inetdomain,
 * inetnetwork and inethost. Each prints only the main caption of the tuple and writes no sub
 * caption or other column. Each returns false for a null tuple and otherwise the result of
 * ep.puts.
 */
package jp.ac.ixteria.edb.print;

import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;

public class Inet {
	static {
		EdbPrint.registerXNSpi("CAPTION","inetdomain",captionInetdomain.class);
		EdbPrint.registerXNSpi("CAPTION","inetnetwork",captionInetnetwork.class);
		EdbPrint.registerXNSpi("CAPTION","inethost",captionInethost.class);
		EdbPrint.registerXNSpi("STANDARD","inetdomain",standardInetdomain.class);
		EdbPrint.registerXNSpi("STANDARD","inetnetwork",standardInetnetwork.class);
		EdbPrint.registerXNSpi("STANDARD","inethost",standardInethost.class);
	}
	
	/**
	 * This class has the same body as the five other classes here, so a change to the output must
	 * be repeated in each of them.
	 */
	public static class captionInetdomain extends CAPTION {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	} 
	public static class captionInetnetwork extends CAPTION {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	}
	public static class captionInethost extends CAPTION {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	}
	/**
	 * The STANDARD variants print exactly what the CAPTION ones do.
	 */
	public static class standardInetdomain extends STANDARD {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	}
	public static class standardInetnetwork extends STANDARD {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	}
	public static class standardInethost extends STANDARD {
		public boolean epPrint(EdbTuple tuple)
		{
			if(tuple == null) return false;
			EdbCaption cap = tuple.getCaption();
			return ep.puts(cap.getMain());
		}
	}
}
