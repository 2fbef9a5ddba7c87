/*
 * Persists images as records in an RMS record store and reads them back by name. Each record
 * holds, in order, the UTF name, width, height, a save timestamp, the pixel count and one ARGB int
 * per pixel, so a 10x10 image takes 400 pixel bytes plus the header. Failures in all three methods
 * are swallowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ImageRecordStore {
    
    public static void saveImage(final String recordStoreName, String name, Image image){
		RecordStore rs = null;
		// A null name returns before the store is opened, so nothing is written.
		if (name == null) {return;}
		final int height = image.getHeight();
		final int width = image.getWidth();
		int[] rgb = new int[width * height];
		try{
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			// Each call appends a new record, so saving the same name twice leaves two records.
			rs = RecordStore.openRecordStore(recordStoreName, true);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        final DataOutputStream daos = new DataOutputStream(baos);
	        daos.writeUTF(name);
	        daos.writeInt(width);
	        daos.writeInt(height);
	        // loadImage reads this timestamp and discards it.
	        daos.writeLong(System.currentTimeMillis());
	        daos.writeInt(rgb.length);
	        for (int i = 0; i < rgb.length; i++) {
	        	daos.writeInt(rgb[i]);
	        }
	        daos.flush();
	        daos.close();
	        final byte[] result = baos.toByteArray();
	        rs.addRecord(result, 0, result.length);
		
		}catch(Exception e){
			
			
		}finally{
			try{
				if (rs != null) {
					rs.closeRecordStore();
				}
				}catch(Exception e){
					
				}			
		}
	}
    /**
     * Returns the image whose stored name equals imageName, or null when none matches or any read fails.
     * Fields must be read in exactly the order saveImage writes them. The store is created if it
     * doesn't exist yet.
     */
    public static Image loadImage(final String recordStoreName, String imageName){
		RecordStore rs = null;
		Image result = null;
		try{
			rs = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration records = rs.enumerateRecords(null, null, true);
			final int size = records.numRecords();
			// Every record is scanned and result is overwritten on each name match, so the last
			// match enumerated wins.
			for (int i = 0; i < size; i++) {
				final int id = records.nextRecordId();
				final byte[] buf = rs.getRecord(id);
				final ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				final DataInputStream dais = new DataInputStream(bais);
				final String name = dais.readUTF();
				if (name.equals(imageName)) {
					final int width = dais.readInt();
					final int height = dais.readInt();
					// Skips the timestamp.
					dais.readLong();
					final int length = dais.readInt();
					int[] rgb = new int[width * height];
					for (int j = 0; j < length; j++) {
						rgb[j] = dais.readInt();
					}
					// processAlpha is false, so the loaded image is opaque whatever alpha the
					// saved pixels had.
					result = Image.createRGBImage(rgb, width, height, false);
					dais.close();
					bais.close();
				}
			}
		}catch(InvalidRecordIDException e) {
		}catch(Exception e){
										
		}finally{
			try{
				if (rs != null) {
					rs.closeRecordStore();
				}
				}catch(Exception e){
					
				}			
		}
		return result;
    }
    
    /**
     * Errors, including a store that does not exist, are ignored.
     */
    public static void deleteStore(final String recordStoreName){
		try{
			RecordStore.deleteRecordStore(recordStoreName);
		}catch(Exception e){
			
		}
    }
}
