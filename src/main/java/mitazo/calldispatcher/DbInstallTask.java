/*
 * Unpacks a downloaded database archive on a background thread, while a cancelable progress dialog
 * is sized by the expected byte count. doInBackground reads <dbName>_dbz.tmp, the file
 * DbDownloadTask writes, and copies each file entry's bytes into <dbName>_db.tmp. Only after a
 * successful run does onPostExecute delete the archive and rename the unpacked file to
 * <dbName>.db. An interrupted or failed install therefore never puts a partial file under the
 * final name. On success it then reports "I" through the callback. Like the download task, it must
 * be created and started on the UI thread.
 */
package mitazo.calldispatcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DbInstallTask extends AsyncTask<String, Integer, Boolean> {
    
    private Context context;
    
    private ProgressDialog progressDialog;
    
    private String dbName;
    
    /**
     * Expected unpacked size, used as the progress maximum; progress counts uncompressed bytes.
     */
    private int size;
    
    private ResultCallback callback;
    
    public DbInstallTask(Context context, String dbName, int size, ResultCallback callback) {
        super();
        this.context = context;
        this.dbName = dbName;
        this.size = size;
        this.progressDialog = new ProgressDialog(this.context);
        this.callback = callback;
    }
    
    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(
                App.getContext().getResources().getString(R.string.dbl_installing)
                + " ... " + dbName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(size);
        progressDialog.setCancelable(true);
        
        // Cancelling the dialog calls cancel(true). AsyncTask then runs onCancelled and skips
        // onPostExecute, so both temporary files stay in place.
        progressDialog.setOnCancelListener(new DbInstallCancelListener(this));
        
        progressDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(String... sUrl) {
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        
        try {
            FileInputStream fis = new FileInputStream(
                    App.getDbPath() + dbName + "_dbz.tmp");
            
            zis = new ZipInputStream(
                    new BufferedInputStream(fis));
            
            ZipEntry entry;
            
            // getNextEntry positions the stream at each entry's data in turn. Reads then return -1
            // at the end of that entry, not at the end of the archive.
            while ((entry = zis.getNextEntry()) != null) {
                Log.i("mfCallDispatcher", "Installing " + entry.getName());
                
                // Each chunk passes through baos and is copied straight to fos before a reset, so
                // baos holds at most one 128-byte chunk.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[128];
                
                // Directory entries carry no data and are skipped.
                if (!entry.isDirectory()) {
                    // Every file entry opens the same <dbName>_db.tmp and truncates it, so with
                    // several file entries only the last entry's bytes remain.
                    fos = new FileOutputStream(
                            App.getDbPath() + dbName + "_db.tmp");
                    
                    int count = 0;
                    // The byte count restarts at zero for each entry, so progress reflects the
                    // current entry only.
                    long total = 0;
                    
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                        fos.write(baos.toByteArray());
                        baos.reset();
                        total += count;
                        publishProgress((int) total);
                        
                        // Stops copying this entry once a cancel is requested; onPostExecute will
                        // not run, so the partial file is never renamed.
                        if (isCancelled())
                            break;
                    }
                    
                    fos.close();
                    
                    zis.closeEntry();
                }
                
            }
            
            zis.close();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // Both streams are closed on every path, and close errors are swallowed so they
                // cannot change the result.
                if (fos != null) fos.close();
                if (zis != null) zis.close();
            } catch (Exception e) {}
        }
        
        return true;
    }
    
    @Override
    protected void onCancelled() {
        Toast.makeText(context,
                App.getContext().getResources().getString(R.string.dbl_install_cancelled),
                Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        progressDialog.setProgress(progress[0]);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        if(result) {
            // The archive is no longer needed once it has been unpacked successfully.
            File dbz = new File(App.getDbPath() + dbName + "_dbz.tmp");
            dbz.delete();
            
            File db = new File(App.getDbPath() + dbName + "_db.tmp");
            File dbn = new File(App.getDbPath() + dbName + ".db");
            
            // Gives the unpacked file its final name <dbName>.db, which is the form DbListStore's
            // local scan picks up.
            db.renameTo(dbn);
            
            Toast.makeText(context, 
                    App.getContext().getResources().getString(R.string.dbl_install_finished),
                    Toast.LENGTH_LONG).show();
            
            // "I" tells the callback that the database is now installed.
            this.callback.deliver("I");
        } else {
            Toast.makeText(context, 
                    App.getContext().getResources().getString(R.string.dbl_install_error),
                    Toast.LENGTH_LONG).show();
        }
    }
}
