/*
 * Base class for plugging an external database in as an EDB-like source: subclasses supply the
 * name, home and page navigation, search, URL import, tuple creation, help page and color, while
 * all ID handling goes to the Logistics.IdHandler given to the constructor. When that handler is
 * null, the ID methods fall back: modifyIDText returns its input unchanged, checkIDText returns
 * false, and createId and getSystemId return null.
 */
package jp.ac.ixteria.edb;

import java.awt.Color;
import java.net.URL;

import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLFIdSpi;

/**
 * Service Provider Interface to plug-in a fake "EDB" for an external database.
 *
 */
public abstract class EdbExtDBSpi implements UTLFIdSpi {

  protected EDB edb;
  protected Logistics.IdHandler idhdr;
  public Logistics.IdHandler getIdHandler(){ return idhdr; }
  protected EdbExtDBSpi( EDB ec, Logistics.IdHandler hdr ){ edb=ec; idhdr=hdr; }

  public EDB getEDB(){ return edb; }
  public abstract String getName();
  public boolean isEngaged(){ return true; }
  public String getSystemId(){ if(idhdr!=null) return idhdr.getSystemId(); else return null; }
  public String[] modifyIDText( String[] id ){ if(idhdr!=null) return idhdr.modifyIDText(id); else return id; }
  public String modifyIDText( String id ){ if(idhdr!=null) return idhdr.modifyIDText(id); else return id; }
  /**
   * Only the first element is checked, so an empty array throws ArrayIndexOutOfBoundsException
   * when a handler is set.
   */
  public boolean checkIDText( String[] id ){ if(idhdr!=null) return idhdr.checkIDText(id[0]); else return false; }
  public boolean checkIDText( String id ){ if(idhdr!=null) return idhdr.checkIDText(id); else return false; }
  @Override
  public Logistics.Id createId( String[] id ){ if(idhdr!=null) return idhdr.createId(id); else return null; }
  @Override
  public Logistics.Id createId( String id ){ if(idhdr!=null) return idhdr.createId(id); else return null; }

  public abstract void openHome();
  public abstract void openPage( String dbid );
  public abstract void search( String query );
  public abstract URL importURL( String id );
  public abstract EdbTuple createTuple( String id );
  public abstract URL getHelpPage();
  public abstract Color getColor();
  /**
   * Defaults to an empty caption for every id.
   */
  public String getCaption( String id ){ return ""; }

}
