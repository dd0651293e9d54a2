/*
 * Startup screen that starts and binds the background LocalService, then runs LoaderTask off the
 * UI thread to prepare shared state in UserEntity before opening WorldListActivity. The task loads
 * the user configuration, then fetches the server configuration, falling back to a cached copy.
 * When the server reports a newer version it downloads changed files. It then clears the map and
 * image caches and loads building, troop and city data. Each stage raises a step counter, and the
 * step returned tells onPostExecute whether to continue, offer a retry after an early-stage
 * failure, or report a data error and close.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.FileHelper;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.net.HttpClient;
import com.solletro.android.pe.net.LocalService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity {

    /**
     * Shared singleton filled by the loader and read by later screens.
     */
    private final UserEntity mUserEntity = UserEntity.getInstance(); 
    private HttpClient mHttpClient = new HttpClient("");

    private ServiceBinder mBinder = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset each time this screen is created.
        mUserEntity.mInGame = false;
        setContentView(R.layout.splash);

        // Start service ... 
        Intent serverService = new Intent(this, LocalService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds in
        // onDestroy.
        startService(serverService);
        
        mBinder = new ServiceBinder(this);
        mBinder.bind();
        setCallback();

        mProgress = (ProgressBar)this.findViewById(R.id.progress); 
        mTextView = (TextView)this.findViewById(R.id.text); 
        
        LoaderTask loader = new LoaderTask();
        // An AsyncTask instance can run only once, so each retry below creates a fresh LoaderTask.
        loader.execute(new String[0]);
    }
    
    private void setCallback() {
    }

    @Override
    public void onDestroy() {
        // Guards teardown in case creation stopped before mBinder was assigned.
        if (mBinder != null) {
            mBinder.unbind();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            mBinder.setHandler();
        }
    }
    
    /**
     * Stores the last successfully parsed server configuration text so getServer can fall back to
     * it when the network fetch gives nothing.
     */
    public void saveServer(String data) {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();  
        editor.putString("Server", data); 
        editor.commit();
    }
    
    public String loadServer() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE); 
        // Returns null when nothing has been saved, which makes selectServer fail and the task
        // stop at step 1.
        return preferences.getString("Server", null);
    }

    /*
     * Server config:
     * W: world list
     * V: version
     * A: ad.
     */
    private String getServer() {
        
        // world list.
        String worldUrl = (String) getText(R.string.server_url);

        // Only a null result falls back to the cache; any non-null text is passed on even if it
        // will not parse.
        String result = mHttpClient.get(worldUrl);

        if (result == null) {
            result = loadServer();
        }

        return result;
    }

    // Method to parse server response ... 
    private boolean selectServer(String serverInfo) {
        boolean ret = false;

        try {
            if (serverInfo!=null) {
                // A parse error or a field of the wrong type lands in the catch, returning false
                // without saving.
                Map<String, Object> value = JSON.get().readValue(serverInfo, Map.class);
                

                mUserEntity.mWorldList = (List) value.get("W");
                mUserEntity.mAd = (String) value.get("A");
                mUserEntity.mVersion = (Integer) value.get("V");
                
                ret = true; 
                
                // Save it ... 
                saveServer(serverInfo); 
            }
        } catch (Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }

        return ret;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////
    // Initialize async loader ...
    ///////////////////////////////////////////////////////////////////////////////////////
    private ProgressBar mProgress = null;
    private TextView mTextView = null;
    /**
     * Progress values carry the step and a string resource id, plus version, total and current
     * index during updates; the Integer result is the last step reached.
     */
    private class LoaderTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            // The bar runs from 0 to STEPS, matching the eight ++step increments in
            // doInBackground.
            mProgress.setMax(STEPS);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mProgress.setProgress(progress[0]);

            // progress[0] is the step and progress[1] a string resource id. For the three update
            // messages with five values, the version and count are appended: (2, loading_update,
            // 5, 10, 3) shows the update text followed by "v5 (3/10)".
            if (progress.length >= 2) {
                if (progress[1]==R.string.loading_update || progress[1]==R.string.loading_update_download || progress[1]==R.string.loading_update_save) {
                    
                    // Version / count-total 
                    if (progress.length>=5) {
                        String s = getString(progress[1]);
                        s += "v" + progress[2] + " (" + progress[4] + "/" + progress[3] + ")";
                        mTextView.setText(s);
                    } else {
                        mTextView.setText(progress[1]);
                    }
                } else {
                    mTextView.setText(progress[1]);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            
            // The step reaches 8 only when every stage succeeded and "loading_done" was published.
            if (result >= STEPS) {
                // Exit without error, start activity. 
                Intent myIntent = new Intent(SplashActivity.this, WorldListActivity.class);

                SplashActivity.this.startActivity(myIntent);
                SplashActivity.this.finish();
            } else if (result==1 || result==2) {
                try {
                    String title = (String)getText(R.string.err_conn_title);
                    String message = (String)getText(R.string.err_conn);
                    new AlertDialog.Builder(SplashActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.alert_button_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LoaderTask loader = new LoaderTask();
                                loader.execute(new String[0]);
                            }
                        })
                        .setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SplashActivity.this.finish();
                            }
                        })
                        .show();
                } catch (Exception e) {
                    Log.e("P", e.toString());
                    e.printStackTrace();
                }
                
            } else {
                // Results 3 to 7 mean a later stage failed; the map and image stages never clear
                // result, so in practice this is 5, 6 or 7 from building, troop or city loading.
                String title = (String)getText(R.string.err_conn_title);
                String message = (String)getText(R.string.err_data);
                new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SplashActivity.this.finish();
                        }
                    })
                    .show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // step counts stages started. result turns false at the first failure and every later
            // block is skipped, so the returned step shows where loading stopped.
            int step = 0;

            boolean result = true;
            
            // Load configuration ... 
            if (result) {
                publishProgress(++step, R.string.loading_config);

                result &= mUserEntity.loadUserConfig() != null;
                
                // These two loads run whether or not the config load succeeded.
                mUserEntity.loadHighLightType();
                mUserEntity.loadHighLightLevel();
            }
            
            // Load server info ... 
            if (result) {
                // Reuses step 1 rather than advancing, so the server stage shares its number with
                // config loading.
                publishProgress(step, R.string.loading_server);
                String configText = getServer(); 
                result &= selectServer(configText);
            }
           
            // Update ...
            if (result) {
                publishProgress(++step, R.string.loading_update);
                int currentVersion = 0; 
                try {
                    // A missing or non-numeric stored version leaves currentVersion at 0, so the
                    // upgrade is requested from version 0.
                    currentVersion = Integer.valueOf(mUserEntity.getUserConfig(UserEntity.KEY_VERSION));
                } catch(Exception e) {
                }

                // A server version equal to or older than the stored one skips the upgrade and
                // leaves result unchanged.
                if (mUserEntity.mVersion>currentVersion) {
                    result &= doUpgrade(step, currentVersion, mUserEntity.mVersion); 
                }
            }
                        
            // Load map ... 
            if (result) {
                publishProgress(++step, R.string.loading_map);

                MapList maps = MapList.getInstance(getApplicationContext());
                if (maps!=null) {
                    maps.clear();
                }
            }

            // Load image ...
            if (result) {
                publishProgress(++step, R.string.loading_image);

                ImageList images = ImageList.getInstance(getApplicationContext());
                if (images!=null) {
                    images.clear();
                }
            }
            
            // Load building ...
            if (result) {
                publishProgress(++step, R.string.loading_building);

                result &= mUserEntity.getGameBuilding() != null;
            }
            
            // Load troop info ...             
            if (result) {
                publishProgress(++step, R.string.loading_troop);

                result &= mUserEntity.getGameTroop(getApplicationContext()) != null;
            }
            
            // Load city info ... 
            if (result) {
                publishProgress(++step, R.string.loading_city);

                result &= mUserEntity.getGameCity(getApplicationContext()) != null;
            }
            
            if (result) {
                publishProgress(++step, R.string.loading_done);
            }


            return step;
        }

        /**
         * Posts "from" and "to" to the upgrade URL; the reply is read as a map of version strings
         * to maps of file names to sizes. A null reply fails the update stage.
         */
        private boolean doUpgrade(int step, int current, int upgrade) {
            Map<String, Object> value = new HashMap<String, Object>(); 
            
            value.put("from", current);
            value.put("to", upgrade);
            
            String upgradeUrl = (String) getText(R.string.upgrade_url);

            boolean ret = false; 
            
            Map<String, Object> fileList = mHttpClient.post(upgradeUrl, value);
            if (fileList!=null) {
                ret = doDownload(step, upgradeUrl, fileList); 
            }
            
            return ret;
        }

        /**
         * Walks each version's file list and fetches files whose local size differs from the
         * listed size. A failed file sets ret to false but the loop continues, so progress is
         * still reported for each file. The stored version is advanced only while ret is still
         * true, and ret is not reset per version, so after one failure no later version in the
         * same reply is recorded.
         */
        private boolean doDownload(int step, String upgradeUrl, Map<String, Object> upgradeMap) {
            int ver; // version 
            int count; // total count.  
            int i; // Current count. 
            boolean ret = true; 
            
            for (String verString : upgradeMap.keySet()) {
                ver = Integer.valueOf(verString);
                @SuppressWarnings("unchecked")
                Map<String, Object> fileList = (Map<String, Object>)upgradeMap.get(verString);
                count = fileList.size();
                i = 0; 
                
                for (String filename : fileList.keySet()) {
                    i++;
                    
                    int size = (Integer)fileList.get(filename);

                    // Names that are not plain relative paths are never written and count as a
                    // save failure for the version.
                    if (!isRelativeName(filename)) {
                        publishProgress(step, R.string.loading_update_save, ver, count, i);
                        ret = false; 
                        continue;
                    }

                    // Files missing locally or with a different size are fetched.
                    int localSize = FileHelper.getSize(filename); 
                    // Example: a listed size of 2048 and a local size of 2048 skip the download; a
                    // local size of 1900 triggers a fetch from upgradeUrl + "/" + filename.
                    if (localSize!=size) {
                        byte[] data = mHttpClient.getBinary(upgradeUrl + "/" + filename);

                        // The download must match the listed size exactly, otherwise nothing is
                        // saved.
                        if (data==null || data.length != size) {
                            publishProgress(step, R.string.loading_update_download, ver, count, i);
                            ret = false; 
                        } else {
                            if (!FileHelper.save(filename, data)) {
                                publishProgress(step, R.string.loading_update_save, ver, count, i);
                                ret = false; 
                            } else {
                                publishProgress(step, R.string.loading_update, ver, count, i);
                            }
                        }
                    }
                }
                
                if (ret) {
                    // Save new version, so we don't need download again. 
                    mUserEntity.setUserConfig(UserEntity.KEY_VERSION, verString);
                }
            }                

            return ret;
        }

        /**
         * Rejects null or empty names, names starting with a slash or backslash, absolute paths,
         * and any name with a ".." segment when split on either separator: "img/a.png" passes,
         * while "img/../x" and "/etc/x" fail.
         */
        private boolean isRelativeName(String filename) {
            if (filename == null || filename.length() == 0
                    || filename.startsWith("/") || filename.startsWith("\\")
                    || new File(filename).isAbsolute()) {
                return false;
            }
            for (String part : filename.split("[/\\\\]")) {
                if (part.equals("..")) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Equals the number of ++step increments in doInBackground; onPostExecute treats reaching
         * it as success.
         */
        final private int STEPS = 8;
    }

}
