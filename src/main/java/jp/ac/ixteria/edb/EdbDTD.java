/*
 * Resolves external DTDs for the XML parser and caches each DTD's text by system ID. For EDB DTD
 * system IDs, the DTD is first requested from edb.edbgate by name, and only then fetched from the
 * URL itself. Cached text is handed back as a UTF-8 stream. Any other system ID resolves to empty
 * content, so the parser does not load it.
 */
package jp.ac.ixteria.edb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EdbDTD implements EntityResolver{
    /**
     * The cache is keyed by system ID and lasts as long as this resolver.
     */
    private Hashtable dtd_cache = new Hashtable();
    EDB edb;

    EdbDTD(EDB ec){
	edb = ec;
    }

    public InputSource resolveEntity(String id,String systemId){
	String dtd = (String)dtd_cache.get(systemId);
	boolean edbDTD = systemId.startsWith("http://web.db.university.example/dtds/") && systemId.endsWith(".dtd");
	if(dtd == null && edbDTD){
	    // Keeps only the DTD name: a system ID ending in "name.dtd" gives "name".
	    String xn = systemId.substring("http://web.db.university.example/dtds/".length());
	    xn = xn.substring(0,xn.length()-4);
	    dtd = edb.edbgate.command_DTD(xn);
	    // Text from the gate is cached only when EdbText.isValid accepts it. Otherwise the code
	    // falls through to fetching the URL.
	    if(EdbText.isValid(dtd)) dtd_cache.put(systemId,dtd);
	}
	if(dtd == null && edbDTD){
	    try{
		URL url = new URL(systemId);
		InputStream o = url.openStream();
		if(o != null){
		    dtd = "";
		    byte buf[] = new byte[10240];
		    int len;
		    while((len = o.read(buf)) >= 0) dtd += new String(buf,0,len);
		    o.close();
		    dtd_cache.put(systemId,dtd);
		}
	    }
	    catch(MalformedURLException ex){
		System.err.println(ex);
	    }
	    catch(IOException ex){
		System.err.println(ex);
	    }
	}
	if(dtd != null){
	    ByteBuffer bb = Charset.forName("UTF-8").encode(dtd);
	    // bb.limit() is used because the encoder's backing array can be longer than the bytes it
	    // encoded.
	    InputSource is = new InputSource(new ByteArrayInputStream(bb.array(),0,bb.limit()));
	    is.setEncoding("UTF-8");
	    is.setPublicId(id);
	    is.setSystemId(systemId);
	    return is;
	}
	else if(edbDTD) return new InputSource(systemId);
	else return new InputSource(new StringReader(""));
    }
}
