/*
 * Base class for pluggable tuple subclasses that are registered under an XML name. The static
 * helpers read a subclass's public static TUPLE_SPI_XML_XN field and build instances by reflection
 * through an (EDB, Element) or an (EDB, EdbTable) constructor. The Class objects for those
 * parameter types are loaded on first use and cached.
 */
package jp.ac.ixteria.edb;

import java.lang.reflect.Constructor;

import org.w3c.dom.Element;

public abstract class EdbTupleSpi
  extends EdbTuple
{
  static Class edbClass;
  static Class elementClass;
  static Class edbTableClass;

  protected static void registerTupleSpiModule(String xn, Class c)
  {
    EdbObject.tupleSpiAdd(xn, c);
  }

  protected EdbTupleSpi(EDB ec, Element root)
    throws Exception
  {
    super(ec, root);
  }

  protected EdbTupleSpi(EDB ec, EdbTable table)
  {
    super(ec, table);
  }


  /**
   * Returns "" after printing the exception when the field is missing or cannot be read; get(null)
   * requires a static field.
   */
  static String getXN(Class c)
  {
    String xn = "";
    try{

      xn = (String)c.getField("TUPLE_SPI_XML_XN").get(null);

    }catch(NoSuchFieldException e){
      System.err.println(e);
    }
    catch(IllegalAccessException e){
      System.err.println(e);
    }
    return xn;
  }

  /**
   * The subclass must declare an (EDB, Element) constructor. Every reflective failure listed is
   * traced and gives null, as does a result that is not an EdbTuple.
   */
  static EdbTuple newTuple(Class c, EDB ec, Element root)
  {
    try{

      Constructor cons
          = c.getDeclaredConstructor(edbClass     == null ? (edbClass     = loadClass("jp.ac.ixteria.edb.EDB")     ) : edbClass,
                        elementClass == null ? (elementClass = loadClass("org.w3c.dom.Element")) : elementClass);
      Object obj
          = cons.newInstance(ec, root);

      if (!(obj instanceof EdbTuple))
        return null;

      return (EdbTuple)obj;
    }
    catch(java.lang.NoSuchMethodException ex){ ec.trace(ex); }
    catch(java.lang.SecurityException ex){ ec.trace(ex); }
    catch(java.lang.InstantiationException ex){ ec.trace(ex); }
    catch(java.lang.IllegalAccessException ex){ ec.trace(ex); }
    catch(java.lang.IllegalArgumentException ex){ ec.trace(ex); }
    catch(java.lang.reflect.InvocationTargetException ex){ ec.trace(ex); }

    return null;
  }

  /**
   * Same as the Element variant, but for the (EDB, EdbTable) constructor, which builds an empty
   * record.
   */
  static EdbTuple newTuple(Class c, EDB ec, EdbTable table)
  {
    try{

      Constructor cons
          = c.getDeclaredConstructor(edbClass      == null ? (edbClass      = loadClass("jp.ac.ixteria.edb.EDB")      ) : edbClass,
                        edbTableClass == null ? (edbTableClass = loadClass("jp.ac.ixteria.edb.EdbTable")) : edbTableClass);
      Object obj
          = cons.newInstance(ec, table);

      if (!(obj instanceof EdbTuple))
        return null;

      return (EdbTuple)obj;
    }
    catch(java.lang.NoSuchMethodException ex){ ec.trace(ex); }
    catch(java.lang.SecurityException ex){ ec.trace(ex); }
    catch(java.lang.InstantiationException ex){ ec.trace(ex); }
    catch(java.lang.IllegalAccessException ex){ ec.trace(ex); }
    catch(java.lang.IllegalArgumentException ex){ ec.trace(ex); }
    catch(java.lang.reflect.InvocationTargetException ex){ ec.trace(ex); }

    return null;
  }


  static Class loadClass(String className)
  {
    try{

      try {
        // A missing class is rethrown as NoClassDefFoundError with the original exception as its
        // cause, and the outer catch passes it on unchanged.
        return Class.forName(className);
      } catch (java.lang.ClassNotFoundException e) {
        throw (Error)(new NoClassDefFoundError().initCause(e));
      }
    }
    catch (Throwable t) {
      throw t;
    }
  }
}
