/*
 * Downloads a zipped database from the server into a temporary file on a background thread, while
 * a cancelable horizontal progress dialog tracks the bytes received. The task must be created and
 * executed on the UI thread, because the dialog is built in the constructor and shown in
 * onPreExecute. doInBackground streams the archive to <dbName>_dbz.tmp under the database path and
 * publishes the running byte count. onPostExecute dismisses the dialog and, on success, reports
 * "D" through the callback. Cancelling the dialog calls cancel(true), so AsyncTask runs
 * onCancelled instead of onPostExecute.
 */
package mitazo.calldispatcher;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DbDownloadTask extends AsyncTask<String, Integer, Boolean> {
    
    private Context context;
    
    private ProgressDialog progressDialog;
    
    private String dbName;
    
    /**
     * Expected archive size, used as the progress maximum; progress is counted in bytes, so this
     * value is compared against a byte count.
     */
    private int size;
    
    private ResultCallback callback;
    
    public DbDownloadTask(Context context, String dbName, int size, ResultCallback callback) {
        super();
        this.callback = callback;
        this.context = context;
        this.dbName = dbName;
        this.size = size;
        this.progressDialog = new ProgressDialog(this.context);
    }
    
    @Override
    protected void onPreExecute() {
        progressDialog.setMessage(
                App.getContext().getResources().getString(R.string.dbl_downloading)
                + " ... " + dbName);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(size);
        progressDialog.setCancelable(true);
        
        // Cancelling the dialog, for example with Back, is forwarded to cancel(true) on this task.
        progressDialog.setOnCancelListener(new DbDownloadCancelListener(this));
        
        progressDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(String... sUrl) {
        Log.i("mfCallDispatcher", "Downloading " + dbName + ".db");
        InputStream input = null;
        OutputStream output = null;
        
        try {
            // The archive URL is the server base, then the name, then .zip; for example, dbName
            // "de" fetches de.zip.
            URL url = new URL(App.getServerUrl() + dbName +  ".zip");
            
            URLConnection conn = url.openConnection();
            conn.connect();
            
            input = new BufferedInputStream(url.openStream());
            // The file is named <dbName>_dbz.tmp, which is the name DbInstallTask later unpacks
            // and deletes.
            output = new FileOutputStream(App.getDbPath() + dbName
                    + "_dbz.tmp");
            
            byte buffer[] = new byte[128];
            long total = 0;
            int count = 0;
            
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // Progress is the cumulative byte count, so after three full 128-byte reads the
                // bar shows 384 of size.
                publishProgress((int) total);
                output.write(buffer, 0, count);
                
                // Checked after the write, so the chunk just read is already saved when a cancel
                // stops the loop.
                if(isCancelled()) break;
            }
            
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // The streams may already be closed by the try block, and close errors are
                // swallowed so they cannot replace the result.
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception e) {}
        }
        
        return true;
    }
    
    @Override
    protected void onCancelled() {
        Toast.makeText(context, 
                App.getContext().getResources().getString(R.string.dbl_download_cancelled),
                Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread; progress[0] is the latest cumulative byte count passed to
        // publishProgress.
        progressDialog.setProgress(progress[0]);
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        if(result) {
            Toast.makeText(context, 
                    App.getContext().getResources().getString(R.string.dbl_download_finished),
                    Toast.LENGTH_LONG).show();
            
            // "D" is sent only on success and tells the callback that the download step finished.
            this.callback.deliver("D");
        } else {
            Toast.makeText(context, 
                    App.getContext().getResources().getString(R.string.dbl_download_error),
                    Toast.LENGTH_LONG).show();
        }
    }
}
