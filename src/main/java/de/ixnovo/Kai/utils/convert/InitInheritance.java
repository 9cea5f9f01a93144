package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * 
 * Setzt extinherit in allen Mandanten anhand der System-Property
 * weakInherit (Defaultwert true).
 * 
 * @hidden
 */
public class InitInheritance {

	/**
	 * @param sql					AbstractSql der Verbindung
	 */
	public static void execute(AbstractSql sql) {
		
		try{
			try{
				// weakInherit "true", the default, stores 0. Any other value stores 1. All
				// mandanten rows are updated alike.
				sql.executeUpdate(
					"update mandanten set extinherit=?",
					new Object[] {
						System.getProperty("weakInherit", "true").equals("true") ?0 :1
					}
				);
				
			} catch (Exception ex){
				B2Protocol.getInstance().printError(ex);
				throw ex;
			}
		} catch (SecurityException eis){
			B2Protocol.getInstance().info(eis.getMessage());
		}
	}
}
