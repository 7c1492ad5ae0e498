/*
 * Keeps name-and-score pairs in the record store named "save", one record per entry, each written
 * by DataOutputStream as a 4-byte int score followed by the name in modified UTF-8. Lookups rewind
 * the shared enumeration, decode each record's leading int and name, and match the name by exact
 * string equality. saveRecord reuses the first matching record's id and falls back to addRecord,
 * so repeated saves under one name update one record while no duplicates exist.
 */
package Speeds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore {
	protected RecordStore store = null;
	protected RecordEnumeration enumeration = null;
	
	public SaveStore () {
		try {
		
			// Passing true creates the store when it is absent; on failure the exception is only
			// printed and both fields stay null.
			store = RecordStore.openRecordStore ("save", true);
			// With keepUpdated set to true the enumeration follows records added or changed later,
			// so each reset() sees earlier saves; the null filter and comparator give every record
			// in no set order.
			enumeration = store.enumerateRecords (null, null, true);
				
		} catch (RecordStoreException e) {
			System.out.println (e);
			e.printStackTrace ();
		}
		
	}
	
    public int findRecordId (String key) {
    		try {
				// The enumeration is shared by every method, so without the reset a search would
				// resume where the previous walk stopped and miss records.
				enumeration.reset ();
				while (enumeration.hasNextElement ()) {
					
					int nextId = enumeration.nextRecordId ();
					ByteArrayInputStream bais = new ByteArrayInputStream (store.getRecord (nextId));
					DataInputStream dais = new DataInputStream (bais);			
				
					// A record too short to hold an int and a name throws EOFException, which is
					// printed before the loop moves on to the next record.
					try {
						// The score is read only to step past it to the name.
						dais.readInt ();
						String k = dais.readUTF ();
					
						if (k.equals (key)) {
							return nextId;
						} 
					} catch (EOFException e) {
						System.out.println (e);
						e.printStackTrace ();
					}				
				}
			} catch (RecordStoreException e) {
				System.out.println (e);
				e.printStackTrace ();
			} catch (IOException e) {
				System.out.println (e);
				e.printStackTrace ();
			}
			
			// Record ids start at 1, so 0 means no record has this key or the walk failed.
			return 0;
    }
    
    public boolean hasRecords () {
    		int count = 0;
		
		try {
			enumeration.reset ();
			// Counting only steps over ids and reads no record data.
			while (enumeration.hasNextElement ()) {
				enumeration.nextRecordId ();
				count ++;
			}
		} catch (RecordStoreException e) {
			System.out.println (e);
			e.printStackTrace ();
		}
		
		return count > 0;
    }
    
    /**
     * Overwrites the record whose name equals username with the new score, or adds one when no
     * record has that name. Returns false only when setRecord or addRecord fails.
     */
    public boolean saveRecord (int score, String username) {
    	
    		int saveId = 0;
		
		try {
			enumeration.reset ();
			while (enumeration.hasNextElement ()) {
				
				int nextId = enumeration.nextRecordId ();
				ByteArrayInputStream bais = new ByteArrayInputStream (store.getRecord (nextId));
				DataInputStream dais = new DataInputStream (bais);			
			
				try {
					dais.readInt ();
					String k = dais.readUTF ();
				
					if (k.equals (username)) {
						// The break keeps the first match when several records share a name.
						saveId = nextId;
						break;
					}
					
				} catch (EOFException e) {
					System.out.println (e);
					e.printStackTrace ();
				}				
			}
		} catch (RecordStoreException e) {
			System.out.println (e);
			e.printStackTrace ();
		} catch (IOException e) {
			System.out.println (e);
			e.printStackTrace ();
		}
		
		// No record has the name: it gets a record of its own.
		if (saveId == 0) return addRecord (score, username);
		
		// Same layout as addRecord writes, so the readers above can still decode the replaced
		// record.
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
	    DataOutputStream daos = new DataOutputStream (baos);
	    
	    try {
	    	daos.writeInt (score);
	    	daos.writeUTF (username);
	    } catch (IOException e) {
	    	System.out.println (e);
	    	e.printStackTrace ();
	    }
	    byte[] bytes = baos.toByteArray ();
	    
	    try {
	    	store.setRecord (saveId, bytes, 0, bytes.length);
	    	return true;
	    } catch (RecordStoreException e) {
	    		System.out.println (e);
	    		e.printStackTrace ();
	    		return false;
	    }
	    
    }

    public boolean addRecord (int score, String username) {
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
	    DataOutputStream daos = new DataOutputStream (baos);
	    
	    try {
	    	daos.writeInt (score);
	    	daos.writeUTF (username);
	    } catch (IOException e) {
	    	System.out.println (e);
	    	e.printStackTrace ();
	    }
	    byte[] bytes = baos.toByteArray ();
	    
	    try {
	    	// Appends without checking names, so calling this directly for an existing name
	    	// creates a duplicate.
	    	store.addRecord (bytes, 0, bytes.length);
	    	return true;
	    } catch (RecordStoreException e) {
	    		System.out.println (e);
	    		e.printStackTrace ();
	    		return false;
	    }
    }
    
    public int getIntByName (String name) {
    	
    		int value = 0;
    		
    		int intValue = 0;
    		String stringValue = null;
		
		try {
			enumeration.reset ();
			while (enumeration.hasNextElement ()) {
				
				int nextId = enumeration.nextRecordId ();
				ByteArrayInputStream bais = new ByteArrayInputStream (store.getRecord (nextId));
				DataInputStream dais = new DataInputStream (bais);			
			
				try {
					intValue = dais.readInt ();
					stringValue = dais.readUTF ();
					if (stringValue.equals (name)) {
						// Example: a record holding 120 and "ann" makes getIntByName("ann") return
						// 120; an absent name returns 0, the same as a stored score of 0.
						value = intValue;
						break;
					} 
					
				} catch (EOFException e) {
					System.out.println (e);
					e.printStackTrace ();
				}				
			}
		} catch (RecordStoreException e) {
			System.out.println (e);
			e.printStackTrace ();
		} catch (IOException e) {
			System.out.println (e);
			e.printStackTrace ();
		}

		return value;
    }
    
}
