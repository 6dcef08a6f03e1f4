/*
 * Downloads install packages and a control file from an OSS bucket into a folder on shared
 * storage, installs them silently through the ToBServiceHelper binder, and records installed
 * versions in a local text file. A lazily created singleton makes the folders, loads the version
 * map and reads its own version. addDownloadTask and Downloadself queue work on separate
 * SerialExecutors, and both feed one single-thread pool, so tasks run one after another. Results
 * reach the registered listener as a float: a fraction for download progress, 2 for installed, 3
 * for install failure, and 4 or 5 for update-list or update failures. stopDownloadTask sets a flag
 * that queued tasks and the copy loop check, then empties the download folder.
 */
package com.garsano.linksevice;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.pvr.tobservice.ToBServiceHelper;
import com.pvr.tobservice.enums.PBS_PackageControlEnum;
import com.pvr.tobservice.interfaces.IIntCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class installapk {
    private static installapk instance;
    private installreceveListener listener;
    /**
     * Serial queue for package downloads and the control-file download. stopDownloadTask sets it
     * to null, so tasks that captured the old queue can tell they are stale.
     */
    public static Executor executor;
    /**
     * Kept apart from executor's queue so that self-updates are ordered only among themselves;
     * their tasks still run on the same single pool thread.
     */
    public static Executor selfExecutor;
    /**
     * Shared stop flag, read by queued tasks and by the byte-copy loop in download;
     * addDownloadTask clears it again.
     */
    private boolean isexit=false;

    /**
     * Own version name, filled by getMyVer; it stays "0" when the package lookup fails, and
     * Downloadself compares the server version against it.
     */
    private String ver="0";
    /**
     * Names each pool thread with a counter that rises on every new thread, starting from 1.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "MyDownloadManager #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 128 waiting runnables; each SerialExecutor hands the pool only one task at a
     * time.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    /**
     * One core thread and a maximum of one, so at most one task runs at once; a task offered while
     * the queue is full is rejected by the default abort policy.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            sPoolWorkQueue, sThreadFactory);
    /**
     * The control file is fetched only when the root folder did not exist yet, so it is tied to
     * the first run; the version map and own version are loaded on every construction.
     */
    private installapk() {
        File path = new File("/storage/emulated/0/usControl/");
        if (!path.exists()) {
            path.mkdir();
            Downloaduscontrol();
        }
        new File(path, "res").mkdir();//课件安装包下载目录

        loadverlist();
        getMyVer();
    }
    /**
     * Builds the single instance on the first call; the class lock stops two first callers from
     * both running the constructor and its folder setup.
     */
    public static installapk get() {
        if (instance == null) {
            synchronized (installapk.class) {
                if (instance == null) {
                    instance = new installapk();
                }
            }
        }
        return instance;
    }
    //添加下载任务
    public void addDownloadTask(String downloadpath,String pkgname,String ver) {
        // Cleared here so that an earlier stop does not cancel tasks added after it.
        this.isexit=false;
        if (executor == null) {
            executor = new SerialExecutor();
        }
        // Captured per task; after stopDownloadTask nulls the field, a new queue is compared
        // against this one and the old tasks drop out.
        Executor queuedOn = executor;
        executor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        if(isexit || executor != queuedOn)//已停止，或任务属于停止前的队列
                            return;
                        Log.d("tag","开始下载"+downloadpath);
                        // The local name is only the last path segment, e.g. "course/a.apk" is
                        // looked up as res/a.apk, which matches the name download writes.
                        File file = new File("/storage/emulated/0/usControl/"+"res/"+downloadpath.substring(downloadpath.lastIndexOf(File.separator)+1));
                        if (file.exists()) {
                            try {
                                listener.onSuccess(downloadpath,1.f);//已下载
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            installorun(true, "/storage/emulated/0/usControl/"+"res/", downloadpath,pkgname,ver);
                        } else {
                            // A failed download ends the task without a further report here; only
                            // the progress already sent by download reaches the listener.
                            if (download("https://oss-cn-beijing.aliyuncs.com", "example-class-bucket", "/storage/emulated/0/usControl/" + "res/",
                                    downloadpath)
                            ) {
                                Log.d("tag", "下载完成" + pkgname);
                                // Checked again because a stop during the download makes download
                                // return false, and a stop right after it must still prevent the
                                // install.
                                if(isexit)
                                    return;
                                installorun(true, "/storage/emulated/0/usControl/"+"res/", downloadpath,pkgname,ver);
                            }
                        }
                    }
                }
        );
    }
    //停止下载任务
    public void stopDownloadTask()
    {
        // Nulling the queue makes any runnable still waiting in it see executor != queuedOn and
        // return without downloading.
        this.isexit=true;
        this.executor=null;
        // Deletes the files in res, including packages that finished downloading but were not yet
        // installed.
        CleanDirectory(new File("/storage/emulated/0/usControl/"+"res/"));
    }

    /**
     * Reads versionName of the fixed package through PackageManager; when that package is not
     * found, the previous value of ver is kept and returned.
     */
    private String  getMyVer()
    {
        try {
            PackageInfo info= main.context.getPackageManager().getPackageInfo("com.picovrtob.vrlauncher",0);
            ver=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }
    //设置下载监听器，
    public void setReceiveListener(installreceveListener listener) {
        this.listener = listener;
    }


    //安装apk，uninstall为true时直接安装，为false时先卸载再安装
    private void installorun(boolean uninstall, final String path, final String objectName, final String pkgname,final String ver) {
        Log.d("TAG", "install: "+path+objectName.substring(objectName.lastIndexOf(File.separator)+1));
        try {
            if (uninstall) {
                // The result arrives in the IIntCallback, so the listener report, the version
                // record and the file deletion all happen there and not after this call returns.
                ToBServiceHelper.getInstance().getServiceBinder().pbsControlAPPManger(PBS_PackageControlEnum.PACKAGE_SILENCE_INSTALL, path+objectName.substring(objectName.lastIndexOf(File.separator)+1), 0, new IIntCallback.Stub() {
                    @Override
                    public void callback(int i) throws RemoteException {
                        Log.d("TAG", "installcallback: " + i);
                        if (i != 0) {//不为0安装失败
                            try {
                                listener.onSuccess(objectName, 3.0f);//安装失败
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {//安装成功删除安装包
                            try {
                                listener.onSuccess(objectName, 2.0f);//安装成功
                                // Recorded only after a 0 result, so the version map lists only
                                // packages whose install call succeeded.
                                saveverlist(pkgname,ver);
                                File file=new File(path+objectName.substring(objectName.lastIndexOf(File.separator)+1));
                                if(file.exists())
                                {
                                    file.delete();
                                    Log.d("tag","删除"+path+objectName.substring(objectName.lastIndexOf(File.separator)+1));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }else {
                ToBServiceHelper.getInstance().getServiceBinder().pbsControlAPPManger(PBS_PackageControlEnum.PACKAGE_SILENCE_UNINSTALL, pkgname, 0, new IIntCallback.Stub() {
                    @Override
                    public void callback(int i) throws RemoteException {
                        Log.d("TAG", "uninstallcallback: " + i);
                        if (i==0) {//卸载成功，继续安装
                            // Retries the same file as a plain install; any nonzero uninstall
                            // result is reported as an install failure, 3.
                            installorun(true, path,objectName,pkgname,ver);
                        } else {
                            try {
                                listener.onSuccess(objectName, 3.0f);//安装失败
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void Downloaduscontrol()
    {
        if (executor == null) {
            executor = new SerialExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Saved at the root folder rather than res, under its last segment
                    // "classlibraryuscontrol", so stopDownloadTask's cleanup does not delete it.
                    if (download("https://oss-cn-beijing.aliyuncs.com", "example-class-bucket", "/storage/emulated/0/usControl/",
                            "uscontrol/classlibraryuscontrol")
                    ) {
                        Log.d("tag", "下载完成" + "classlibraryuscontrol");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks main to refresh the subject list, polls for the reply, and finds the entry for its own
     * package. When that entry forces an update or lists a newer version, it downloads and
     * installs it through the same path as course packages.
     */
    public void Downloadself()
    {
        if (selfExecutor == null) {
            selfExecutor = new SerialExecutor();
        }
        selfExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        main.get().updateSubjectlist();//更新subjectlist
                        Downloaduscontrol();//下载uscontrol
                        // The list is cleared so that the loop below waits for a reply that
                        // arrives after this point.
                        main.subjectlist="";
                        int T=0;
                        // The loop polls every 500 ms and gives up after 120 tries, about 60 s,
                        // reporting 4.
                        while (main.subjectlist.equals("")){//等待60s
                            T++;
                            if(T>120)
                            {
                                try {
                                    listener.onSuccess("",4.f);//无法获取最新列表
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if(main.subjectlist.equals("")){
                            Log.d("tag","更新失败");
                            try {
                                listener.onSuccess("",5.f);//更新失败
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        JSONObject jsonObject= null;
                        try {
                            jsonObject = new JSONObject(main.subjectlist);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(jsonObject==null)
                            return;
                        // Each level is optional, so a reply without data or classOnGreaddata ends
                        // the task without a report.
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray array= data == null ? null : data.optJSONArray("classOnGreaddata");
                        if(array==null)
                            return;
                        for(int i=0;i<array.length();i++)
                        {
                            try {
                                // Each array element carries its package details under
                                // yBClassPager; elements without it or without a package name are
                                // skipped.
                                JSONObject object=((JSONObject) array.get(i)).optJSONObject("yBClassPager");
                                if (object == null || !object.has("classPackageName"))
                                    continue;
                                // Only the entry for the package whose version getMyVer read is
                                // acted on.
                                if(object.optString("classPackageName").equals("com.picovrtob.vrlauncher"))
                                {
                                    if(!object.has("classPackageDownAddress")|| TextUtils.isEmpty(object.optString("classPackageDownAddress")))//没有下载地址
                                        continue;
                                    // Updates when the server forces it with "ON" or when
                                    // compareVersion finds the server version newer than ver.
                                    if(object.optString("classUpdata").equals("ON")||compareVersion(object.optString("classVersion"),ver))//有更新
                                    {
                                        if (download("https://oss-cn-beijing.aliyuncs.com", "example-class-bucket", "/storage/emulated/0/usControl/"+"res/",
                                                object.optString("classPackageDownAddress"))
                                        )
                                        {
                                            installorun(true,"/storage/emulated/0/usControl/"+"res/",object.optString("classPackageDownAddress"),object.optString("classPackageName"),ver);
                                        }
                                        else{
                                            try {
                                                listener.onSuccess("",5.f);//更新失败
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Stops after the first matching entry that triggered an
                                        // update, whether or not its download succeeded.
                                        break;
                                    }
                                    else
                                    {
                                        // A matching entry with no newer version also reports 5,
                                        // and the loop goes on to the remaining entries.
                                        try {
                                            listener.onSuccess("",5.f);//更新失败
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }


    /**
     * Fetches one object synchronously on the calling thread and streams it to folder plus the
     * object's last name segment. It returns true only when the bytes written equal the reported
     * content length.
     */
    protected boolean download(String endpoint, String bucketName, String folder, String objectName) {

        // Credentials come from an STS token endpoint through the SDK's provider, so no key is
        // stored here.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider("https://sts-token.example/TokenController/GetToken");
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        // Timeouts of 60 s and two retries apply to each request made by the client built below.
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        conf.setHttpDnsEnable(false);
        OSSLog.enableLog();

        // A new client is built on every call; no client state is shared between downloads.
        OSS oss = new OSSClient(main.context, endpoint, credentialProvider, conf);
        //文件下载
        // 构造下载文件请求
        GetObjectRequest get = new GetObjectRequest(bucketName, objectName);

        File ff = null;
        get.setProgressListener(new OSSProgressCallback<GetObjectRequest>()

        {
            @Override
            public void onProgress(GetObjectRequest getObjectRequest,long progress, long total){
                try {
                    if(listener!=null) {
                        // Sent as a fraction of the total, e.g. 512 of 2048 bytes reports 0.25.
                        listener.onSuccess(objectName,1.0f* progress / total);//下载进度
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            GetObjectResult getObjectResult = oss.getObject(get); // 同步执行下载请求，返回结果
            Log.d("Content-Length", "" + getObjectResult.getContentLength());
            InputStream inputStream = getObjectResult.getObjectContent();

            // Keeps only the text after the last separator, so "a/b/c.apk" becomes "c.apk" inside
            // folder.
            String filename=objectName.substring(objectName.lastIndexOf(File.separator)+1);
            ff = new File(folder + filename);//有..的情况，仅保留文件名
            if(!ff.exists())
            {
                try {
                    ff.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            byte[] buffer = new byte[2048];
            int len = 0;
            long length=0;
            // Both streams are closed when the block ends, whether the copy finishes, breaks on
            // stop or throws.
            try (InputStream remote = inputStream; FileOutputStream outputStream = new FileOutputStream(ff)) {//出错时也关闭两个流
                while ((len = remote.read(buffer)) != -1) {
                    // A stop ends the copy early; the byte count then falls short of the content
                    // length and the check below removes the file.
                    if(isexit)
                        break;
                    outputStream.write(buffer, 0, len);
                    length+=len;
                }
            }

            // For example, a 4096-byte object stopped after 2048 bytes gives 2048 != 4096, so the
            // partial file is deleted and false is returned.
            if(length!=getObjectResult.getContentLength()) {
                ff.delete();//不完整的文件不留下
                return false;
            }
            // 获取文件的元信息：
            Log.d("ContentType", getObjectResult.getMetadata().getContentType());
        } catch (ClientException e) {
            // 本地异常如网络异常等
            e.printStackTrace();
            // Client and service errors return before any file is created, so nothing is left to
            // delete in those cases.
            return false;
        } catch (ServiceException e) {
            // 服务异常
            Log.e("RequestId", e.getRequestId());
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            if (ff != null)
                ff.delete();//不完整的文件不留下
            return false;
        }

        return true;
    }

    /**
     * The rules are checked in order and the first match wins: its own package and entries typed
     * as other software are never downloaded, a forced update always is, and an entry without a
     * download address is not. After that, a package that is missing from the version map, listed
     * but not installed, or listed with an older version needs a download.
     */
    protected boolean CheckNeedDownload(JSONObject object)
    {
        String pkgname=object.optString("classPackageName");
        if(pkgname.contains("com.picovrtob.vrlauncher"))//自己
            return false;
        if(object.optString("classType").equals("其他"))//其他软件
            return false;
        // A forced update returns true before the empty-address check, so it wins even when no
        // address is given.
        if(object.optString("classUpdata").equals("ON"))
            return true;//强制更新
        if(object.optString("classPackageDownAddress").equals(""))
            return false;
        if(!verlist.containsKey(pkgname))
            return true;//未安装
        else{
            if(isInstalled(pkgname)) {//true为已安装
                String localver=verlist.get(pkgname);
                if(compareVersion(object.optString("classVersion"),localver))
                {
                    Log.d("tag",pkgname+":"+"need update");
                    return true;
                }
                else{
                    return false;
                }
            }else{
                Log.d("tag",pkgname+":"+"noinstalled");
                return true;
            }
        }
    }

    /**
     * Empty names are rejected first; for any other name, a NameNotFoundException leaves
     * packageInfo null, so the result is false.
     */
    private boolean isInstalled(String pkgname)
    {
        if(pkgname.equals(""))
            return false;
        PackageInfo packageInfo=null;
        try {
            packageInfo= main.context.getPackageManager().getPackageInfo(pkgname,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo!=null;
    }
    /**
     * Returns true, meaning an update is needed, when either version is empty; otherwise it
     * compares the float forms from getFloatV.
     */
    private Boolean compareVersion(String serverVersion, String localVersion) {
        if (TextUtils.isEmpty(serverVersion) || TextUtils.isEmpty(localVersion)) {
            return true;
        }
        if (getFloatV(serverVersion) > getFloatV(localVersion)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the first dot and joins the rest without one, e.g. "2.1.0" becomes "2.10" or 2.1, and
     * "2.0.5" becomes "2.05" or 2.05, so 2.1.0 counts as newer; a non-numeric part makes
     * parseFloat throw NumberFormatException.
     */
    private float getFloatV(String v) {
        String[] vv = v.split("\\.");
        String res = vv.length > 1 ? vv[0] + "." + vv[1] : vv[0];
        for (int i = 0; i < vv.length; i++) {
            if (i >= 2) res += vv[i];
        }
        return Float.parseFloat(res);
    }
    /**
     * Maps package name to installed version; loadverlist reads it from json1.json and saveverlist
     * writes it back.
     */
    HashMap<String, String> verlist=new HashMap<>();
    /**
     * Reads json1.json one "package,version" line at a time; the file is created empty if missing,
     * which gives an empty map. Any exception stops the reading and keeps the entries read so far.
     */
    private void loadverlist(){
        File ff=new File("/storage/emulated/0/usControl/json1.json");
        try {
            if(!ff.exists())
                ff.createNewFile();
            InputStream objectContent = new FileInputStream(ff);
            InputStreamReader inputStreamReader=new InputStreamReader(objectContent, StandardCharsets.UTF_8);
            BufferedReader bufferedReader=new BufferedReader(inputStreamReader);
            String s="";
            while((s=bufferedReader.readLine())!=null){
                String[] line=s.split(",");
                if(line!=null&&line[0]!=""&&line[1]!=""){
                    verlist.put(line[0],line[1]);
                }
            }
            objectContent.close();
        }catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    /**
     * Rebuilds the whole file from the map, replacing the package's version or appending it, e.g.
     * map {a=1.0} with save("b","2.0") writes "a,1.0\nb,2.0\n". Line order follows HashMap
     * iteration.
     */
    private void saveverlist(String pkg,String ver)
    {
        boolean ok=false;
        String s="";
        for (Object key:verlist.keySet())
        {
            if(key.equals(pkg))
            {
                s+=pkg+","+ver+"\n";
                verlist.put(pkg,ver);
                ok=true;
            }
            else{
                s+=key+","+verlist.get(key)+"\n";
            }
        }
        if(!ok){
            s+=pkg+","+ver+"\n";
            verlist.put(pkg,ver);
        }
        Log.d("tag","版本信息:"+s);
        File file=new File("/storage/emulated/0/usControl/"+"json1.json");
        try {
            if(!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // A new FileOutputStream truncates the file, so each save replaces the previous
            // content entirely.
            FileOutputStream fout=new FileOutputStream(file);
            fout.write(s.getBytes(StandardCharsets.UTF_8));
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the files in the folder and in every subfolder it reaches; the folders themselves
     * are kept.
     */
    private void CleanDirectory(File folder){
        if(folder==null||!folder.exists()||!folder.isDirectory())
            return;
        for(File f :folder.listFiles()) {
            if (f.isFile()) {
                f.delete();
            }
            else if (f.isDirectory()) {
                CleanDirectory(f);
            }
        }
    }

    /**
     * Queues runnables and passes them to THREAD_POOL_EXECUTOR one at a time, so tasks on the same
     * instance never overlap and run in submission order.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;
        public synchronized void execute(final Runnable command) {
            // The wrapper starts the next task in finally, so a task that throws does not stall
            // the rest of the queue.
            mTasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the queue only when nothing is active; otherwise the running wrapper picks
            // this task up when it finishes.
            if (mActive == null) {
                scheduleNext();
            }
        }
        /**
         * Clears mActive when the queue is empty, so the next execute call restarts the chain.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }
}
