/*
 * Keeps five integer scores in an RMS record store named "PinballDB", one four-byte record per
 * score. saveScores deletes and recreates the store, then adds the scores in array order, so
 * record ids 1 to 5 match indexes 0 to 4. loadScores reads each record by id back into the same
 * index. Both methods hold the open store in the shared field and reset it to null after closing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScoreStore {

   public RecordStore store = null;
   public int[] scores = new int[5];

   /**
    * Errors, such as the store not existing on the first save, are printed and ignored so that
    * saving can go on.
    */
   private static void deleteStore() {
      try {
         RecordStore.deleteRecordStore("PinballDB");
      } catch (Exception x) {
         System.out.println(x.toString());
      }
      System.gc();
   }

   public final void saveScores() {
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
         // Recreating the store restarts record ids at 1, which loadScores depends on when it
         // reads id i + 1 into index i.
         deleteStore();
         store = RecordStore.openRecordStore("PinballDB", true);
         for (int i = 0; i < scores.length; i++) {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(scores[i]);
            byte[] record = baos.toByteArray();
            store.addRecord(record, 0, record.length);
            baos.close();
            dos.close();
         }
         store.closeRecordStore();
         store = null;
         System.gc();
      } catch (Exception x) {
         System.out.println(x.toString());
      } finally {
         // If an exception skipped the normal close, the store is closed here.
         try {
            if (store != null)
               store.closeRecordStore();
         } catch (Exception x) {
         }
         store = null;
      }
   }

   public final void loadScores() {
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      try {
         // Passing true creates an empty store when none exists, so zero records are read and
         // scores keep their current values.
         store = RecordStore.openRecordStore("PinballDB", true);
         for (int i = 0, n = store.getNumRecords(); i < n; i++) {
            byte[] record = store.getRecord(i + 1);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            scores[i] = dis.readInt();
            bais.close();
            dis.close();
         }
         store.closeRecordStore();
         store = null;
         System.gc();
      } catch (Exception x) {
         System.out.println(x.toString());
      }
   }
}
