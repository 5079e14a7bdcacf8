/*
 * Renders a 1080×1920 result card from a JSON description, encodes it as a PNG in the app cache
 * and hands it to other apps through a content URI. Callers first pass an Activity to initialize,
 * then call prepare with the card JSON. prepare returns a hash key at once while a single
 * background thread loads fonts, the fist artwork and the song cover, then draws and writes the
 * file. Callers poll state and lastError, which the worker updates, and then call share or
 * evidence with the key. Cached typefaces and bitmaps are touched only inside worker tasks, so
 * jobs run one at a time in submission order.
 */
package de.lanlero.puls;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

/** App-private share card renderer and PNG writer. */
public final class PulsShare {
    /**
     * One thread runs every asset load, cover load, draw and encode, so the static bitmaps and
     * typefaces below need no locking, and an older job always finishes before a newer one starts.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Activity activity;
    private static Typeface bold, body;
    private static Bitmap fist, cover;
    /**
     * Volatile because other threads read and write these while the worker updates them; requested
     * holds the key of the newest prepare call, status the JSON returned by state, and error the
     * last user-facing message.
     */
    private static volatile String requested = "", status = "{}", error = "";
    /**
     * Song and cover path that produced the cached cover, joined with a colon, so the same request
     * skips reloading.
     */
    private static String coverKey = "";
    private static final int GOLD = Color.rgb(234, 190, 116), INK = Color.rgb(10, 16, 20);
    private static final int IVORY = Color.rgb(247, 241, 222), MUTED = Color.rgb(177, 192, 199);
    /**
     * Must run before any other public method, since all of them read activity; asset loading is
     * queued rather than done here so the caller's thread is not blocked.
     */
    public static void initialize(Activity owner) { activity = owner; worker.execute(() -> { try { assets(); } catch (Exception exception) { fail(exception); } }); }
    private static void assets() throws IOException {
        // Loads once; if the fist decode failed earlier, all three are loaded again on the next
        // call.
        if (bold != null && body != null && fist != null) return;
        bold = Typeface.createFromAsset(activity.getAssets(), "puls-share/Barlow-Bold.ttf");
        body = Typeface.createFromAsset(activity.getAssets(), "puls-share/Barlow-Medium.ttf");
        try (InputStream stream = activity.getAssets().open("puls-share/fist.png")) { fist = BitmapFactory.decodeStream(stream); }
        // decodeStream returns null on unreadable data instead of throwing, so this check turns
        // that case into a reported failure.
        if (fist == null) throw new IOException("Fist artwork unavailable");
    }
    /**
     * Prefers a user cover file and falls back to a bundled asset; the result is cached and
     * replaced only when another song or path is requested.
     */
    private static Bitmap artwork(String song, String coverPath) throws IOException {
        String key = song + ":" + coverPath;
        if (key.equals(coverKey) && cover != null) return cover;
        Bitmap loaded = null;
        if (!coverPath.isEmpty()) {
            File file = new File(coverPath), parent = new File(activity.getExternalFilesDir(null), "covers");
            // A file is decoded only if its canonical parent is exactly the external covers
            // directory and it is at most 2 MiB (2,097,152 bytes); canonical paths resolve links
            // and "..", so covers/../x.png is refused. A missing file has length 0, passes the
            // size check, decodes to null and falls through to the asset lookup.
            if (file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile()) && file.length() <= 2_097_152)
                loaded = BitmapFactory.decodeFile(file.getPath());
        }
        // The song id must be letters, digits, underscore or hyphen before it goes into an asset
        // path; .jpg is tried before .png, a missing asset moves on to the next suffix, and other
        // read errors propagate.
        if (loaded == null && song.matches("[A-Za-z0-9_-]+")) for (String suffix : new String[]{".jpg", ".png"}) {
            try (InputStream stream = activity.getAssets().open("puls-share/covers/" + song + suffix)) { loaded = BitmapFactory.decodeStream(stream); if (loaded != null) break; } catch (FileNotFoundException ignored) {}
        }
        if (loaded == null) throw new IOException("Song cover unavailable");
        // The previous cover can be recycled because only the worker draws with it, and the draw
        // that used it has already finished.
        if (cover != null) cover.recycle();
        cover = loaded; coverKey = key; return loaded;
    }
    /** Preloads the song cover on the worker thread. */
    public static void warm(String song, String coverPath) {
        worker.execute(() -> {
            try {
                assets();
                artwork(song, coverPath);
            } catch (Exception exception) {
                // A missing cover is not fatal here; prepare() loads it again and reports failures.
                Log.w("PulsShare", "Cover prewarm unavailable: " + exception.getClass().getSimpleName());
            }
        });
    }
    /**
     * Returns a 32-character key immediately and queues the render; returns an empty string if
     * hashing or building the status fails.
     */
    public static String prepare(String json) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder key = new StringBuilder();
            byte[] bytes = digest.digest(json.getBytes("UTF-8"));
            // Keeps only the first 16 of the 32 digest bytes, giving 32 lowercase hex characters,
            // the form that share and file accept.
            for (int i = 0; i < 16; i++) key.append(String.format(Locale.ROOT, "%02x", bytes[i]));
            String hash = key.toString();
            // The same JSON with no error means a job is already queued or done, so nothing is
            // repeated; after a failure the same JSON is rendered again.
            if (hash.equals(requested) && error.isEmpty()) return hash;
            // Status is reset to not ready before queuing, so a poller never sees the previous
            // card's path under the new key.
            requested = hash; error = ""; status = new JSONObject().put("key", hash).put("ready", false).toString();
            worker.execute(() -> {
                // A job that a newer prepare call superseded before it started is dropped.
                if (!hash.equals(requested)) return;
                try {
                    JSONObject data = new JSONObject(json); assets();
                    Bitmap songCover = artwork(data.getString("song"), data.optString("coverPath"));
                    long started = SystemClock.elapsedRealtimeNanos(); Bitmap image = draw(data, songCover); long drawn = SystemClock.elapsedRealtimeNanos();
                    File directory = new File(activity.getCacheDir(), "share-cards");
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Share cache unavailable");
                    // The file is named by the key, so identical JSON always maps to the same
                    // cached file; the bitmap is recycled once encoded because only the file is
                    // kept.
                    File target = new File(directory, hash + ".png"); writePng(image, target); image.recycle(); long encoded = SystemClock.elapsedRealtimeNanos();
                    // Nanosecond differences become milliseconds, e.g. 45,300,000 ns gives 45.3.
                    JSONObject out = new JSONObject().put("key", hash).put("ready", true).put("path", target.getPath())
                        .put("drawMs", (drawn - started) / 1_000_000.0).put("pngMs", (encoded - drawn) / 1_000_000.0)
                        .put("totalMs", (encoded - started) / 1_000_000.0).put("width", 1080).put("height", 1920);
                    // The result is published only if no newer request replaced this one, so a
                    // slow old job cannot overwrite the newest status; failures are filtered the
                    // same way.
                    if (hash.equals(requested)) status = out.toString();
                } catch (Exception exception) { if (hash.equals(requested)) fail(exception); }
            }); return hash;
        } catch (Exception exception) { fail(exception); return ""; }
    }
    /**
     * Returns "{}" until the first prepare call.
     */
    public static String state() { return status; }
    public static String lastError() { return error; }
    /**
     * Stores a fixed user-facing message and logs the exception with it; callers see only the
     * message through lastError.
     */
    private static void fail(Exception exception) { error = "Die Ergebniskarte konnte nicht vorbereitet werden. Bitte erneut versuchen."; Log.w("PulsShare", error, exception); }
    /**
     * Maps a card URI to its cached file. It accepts only the authority package + ".share", the
     * path /cards/<32 hex>.png and a regular file directly inside share-cards, and throws
     * FileNotFoundException for anything else.
     */
    static File file(Uri uri) throws IOException {
        if (!uri.getAuthority().equals(activityPackage() + ".share") || !"/cards".equals(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))) || !uri.getLastPathSegment().matches("[a-f0-9]{32}\\.png")) throw new FileNotFoundException("Unsupported card URI");
        File directory = new File(PulsShareProvider.context().getCacheDir(), "share-cards"), target = new File(directory, uri.getLastPathSegment());
        if (!target.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile()) || !target.isFile()) throw new FileNotFoundException("Card unavailable");
        return target;
    }
    private static String activityPackage() { return PulsShareProvider.context().getPackageName(); }
    public static boolean share(String key) {
        // Rejects keys not in prepare's format, including the empty string prepare returns on
        // failure.
        if (!key.matches("[a-f0-9]{32}")) { error = "Die Karte wird noch vorbereitet."; return false; }
        // file is called only to confirm the card exists before the chooser opens; error is
        // cleared when it does.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".share/cards/" + key + ".png"); try { file(uri); } catch (Exception exception) { fail(exception); return false; }; error = "";
        // Returns true once the chooser is queued; a failure while launching it appears only later
        // through lastError.
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "Mein Auftritt in LANLERO FLOW / BEAT · https://rhythm-card.example");
                // Clip data plus the read grant flag let the receiving app open the content URI
                // without a permission of its own.
                intent.setClipData(ClipData.newUri(activity.getContentResolver(), "LANLERO FLOW", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, "Ergebnis teilen"));
            } catch (Exception exception) { fail(exception); }
        }); return true;
    }
    /** Copies a prepared card PNG to a path inside the app's external files directory. */
    public static boolean evidence(String key, String path) {
        try {
            File root = activity.getExternalFilesDir(null), target = new File(path);
            // The appended separator makes the root itself and siblings such as files-other fail
            // the prefix test, so only paths strictly inside the external files directory are
            // written.
            if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return false;
            target.getParentFile().mkdirs();
            // Reads the card back through the share content URI rather than from the cache
            // directly, and copies it in 64 KiB blocks.
            try (InputStream source = activity.getContentResolver().openInputStream(Uri.parse("content://" + activity.getPackageName() + ".share/cards/" + key + ".png")); OutputStream destination = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536]; for (int count; (count = source.read(buffer)) != -1;) destination.write(buffer, 0, count);
            }
            return true;
        } catch (Exception exception) { fail(exception); return false; }
    }
    private static Paint paint(int color) { Paint value = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); value.setColor(color); return value; }
    /**
     * Draws with x at the left edge and y at the baseline; center below treats x as the horizontal
     * middle.
     */
    private static void text(Canvas canvas, String value, float x, float y, float size, int color, boolean heavy) { Paint paint = paint(color); paint.setTypeface(heavy ? bold : body); paint.setTextSize(size); canvas.drawText(value, x, y, paint); }
    private static void center(Canvas canvas, String value, float x, float y, float size, int color, boolean heavy) { Paint paint = paint(color); paint.setTypeface(heavy ? bold : body); paint.setTextSize(size); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(value, x, y, paint); }
    /**
     * Center-crop: the larger ratio fills the target with no gaps, and the overflow on the other
     * axis is centered and cut by the caller's clip. A 1000×1000 cover in the 936×677 frame scales
     * by 0.936 to 936×936 and overhangs 129.5 px above and below.
     */
    private static void crop(Canvas canvas, Bitmap image, RectF target, Paint paint) {
        float scale = Math.max(target.width() / image.getWidth(), target.height() / image.getHeight()), imageWidth = image.getWidth() * scale, imageHeight = image.getHeight() * scale;
        canvas.drawBitmap(image, null, new RectF(target.centerX() - imageWidth / 2f, target.centerY() - imageHeight / 2f, target.centerX() + imageWidth / 2f, target.centerY() + imageHeight / 2f), paint);
    }
    /**
     * rank, rankName, title, difficulty, mode, accuracy, score, combo and the four count fields
     * are required; a missing one throws and ends the job as a failure.
     */
    private static Bitmap draw(JSONObject data, Bitmap songCover) throws Exception {
        Bitmap image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(image); canvas.drawColor(INK);
        // Rank 4 defaults to light blue and every other rank to gold; styleColor overrides both.
        int rank = data.getInt("rank"); int expected = rank == 4 ? Color.rgb(164,224,252) : GOLD;
        int accent = data.has("styleColor") ? Color.parseColor(data.getString("styleColor")) : expected; Paint glow = paint(accent); glow.setShader(new RadialGradient(900,750,920,new int[]{Color.argb(42,Color.red(accent),Color.green(accent),Color.blue(accent)),0},null,Shader.TileMode.CLAMP)); canvas.drawRect(0,0,1080,1920,glow);
        // The right-hand label is BEAT when branding ends with it, otherwise FLOW.
        text(canvas,"LANLERO",72,105,40,GOLD,true); String branding=data.optString("branding","LANLERO FLOW"); text(canvas,branding.endsWith("BEAT")?"BEAT":"FLOW",816,105,40,IVORY,true);
        Paint line = paint(Color.rgb(64,65,57)); line.setStrokeWidth(2); canvas.drawLine(72,133,1008,133,line);
        // save and restore confine the rounded clip to the cover image and its scrim.
        RectF cover = new RectF(72,175,1008,852); Path path = new Path(); path.addRoundRect(cover,24,24,Path.Direction.CW); canvas.save(); canvas.clipPath(path); crop(canvas,songCover,cover,paint(Color.WHITE));
        // The scrim runs from transparent at y 390 to nearly opaque ink at 860, darkening the
        // lower cover where the rank name is drawn.
        Paint scrim = paint(INK); scrim.setShader(new LinearGradient(0,390,0,860,new int[]{0,Color.argb(240,10,16,20)},new float[]{0,1},Shader.TileMode.CLAMP)); canvas.drawRect(cover,scrim); canvas.restore();
        Paint outline = paint(accent); outline.setStyle(Paint.Style.STROKE); outline.setStrokeWidth(2); outline.setAlpha(150); canvas.drawRoundRect(cover,24,24,outline);
        // Encore adds a gold frame around the card and five rings of radius 174 to 210 around the
        // medal centre; the stroke drops back to 2 for the rings.
        if (data.optBoolean("encore")) { outline.setColor(GOLD); outline.setStrokeWidth(6); canvas.drawRoundRect(new RectF(30,155,1050,1812),30,30,outline); outline.setStrokeWidth(2); for(int i=0;i<5;i++)canvas.drawCircle(821,688,174+i*9,outline); center(canvas,"ENCORE-MASTER · MASTER-VINYL",540,1735,25,GOLD,true); }
        Paint imagePaint = paint(Color.WHITE); // Tints the medal per rank with a luminance-based color matrix.
        // Each output channel is luminance (0.299R+0.587G+0.114B) times a gain, so the medal takes
        // one hue; for rank 1 a pixel of luminance 200 becomes about (230,136,80). Rank 3 gets no
        // filter and keeps its own colours.
        if(rank!=3){float r=rank==4?.90f:rank==1?1.15f:1.04f,g=rank==4?1.19f:rank==1?.68f:1.09f,b=rank==4?1.32f:rank==1?.40f:1.15f;imagePaint.setColorFilter(new ColorMatrixColorFilter(new float[]{r*.299f,r*.587f,r*.114f,0,0,g*.299f,g*.587f,g*.114f,0,0,b*.299f,b*.587f,b*.114f,0,0,0,0,0,1,0}));}
        // The dark disc shares the rings' centre; the fist is drawn in a 346 px square over it.
        canvas.drawCircle(821,688,164,paint(Color.argb(150,10,16,20))); canvas.drawBitmap(fist,null,new RectF(648,510,994,856),imagePaint);
        // The title is word-wrapped to 936 px, the width between the 72 px margins. If that needs
        // more than two lines at 72 px, it is wrapped again at 56 px, and every resulting line is
        // drawn 78 px apart. A word wider than the limit still gets its own line, because a break
        // happens only when the line already holds a word.
        text(canvas,data.getString("rankName").toUpperCase(Locale.GERMAN),108,801,34,accent,true); String title=data.getString("title"); Paint titlePaint=paint(IVORY); titlePaint.setTypeface(bold); titlePaint.setTextSize(72); java.util.ArrayList<String> lines=new java.util.ArrayList<>(); String current=""; for(String word:title.split(" ")){String test=current.isEmpty()?word:current+" "+word; if(titlePaint.measureText(test)>936&&!current.isEmpty()){lines.add(current);current=word;}else current=test;} lines.add(current);if(lines.size()>2){titlePaint.setTextSize(56);lines.clear();current="";for(String word:title.split(" ")){String test=current.isEmpty()?word:current+" "+word;if(titlePaint.measureText(test)>936&&!current.isEmpty()){lines.add(current);current=word;}else current=test;}lines.add(current);}for(int i=0;i<lines.size();i++)canvas.drawText(lines.get(i),72,948+i*78,titlePaint);
        text(canvas,data.getString("difficulty").toUpperCase(Locale.GERMAN)+"  /  "+data.getString("mode").toUpperCase(Locale.GERMAN),72,1092,31,MUTED,false);
        text(canvas,"GENAUIGKEIT",72,1170,27,MUTED,true); text(canvas,data.getString("accuracy"),66,1324,144,IVORY,true); text(canvas,"PUNKTE",72,1385,26,MUTED,true); text(canvas,"BESTE KOMBO",670,1385,26,MUTED,true); text(canvas,data.getString("score"),72,1447,54,IVORY,true); text(canvas,data.getString("combo"),670,1447,54,accent,true);
        RectF panel=new RectF(72,1500,1008,1686); canvas.drawRoundRect(panel,20,20,paint(Color.rgb(22,31,36))); String[] labels={"PERFECT+","PERFECT","GUT","VERPASST"}; String[] keys={"plus","perfect","good","misses"}; int total=0;for(String key:keys)total+=data.getInt(key);
        // Columns are centred at 189, 423, 657 and 891. Each fill is 170·value/total px, e.g. 30
        // of 120 gives 42.5 px, and a zero total skips the fills and the division.
        for(int i=0;i<4;i++){int value=data.getInt(keys[i]);float x=189+i*234;center(canvas,String.valueOf(value),x,1571,48,i==3?MUTED:IVORY,true);center(canvas,labels[i],x,1616,25,MUTED,false);canvas.drawRoundRect(new RectF(x-85,1640,x+85,1646),3,3,paint(Color.rgb(50,63,70)));if(total>0&&value>0)canvas.drawRoundRect(new RectF(x-85,1640,x-85+170f*value/total,1646),3,3,paint(i==3?MUTED:accent));}
        // Practice takes precedence; otherwise zero misses selects the flawless footer.
        String footer=data.optBoolean("practice")?"DEIN TRAINING. DEIN FLOW.":(data.getInt("misses")==0?"VOLLER DURCHLAUF · 0 FEHLER":"DEIN SONG. DEIN MOMENT."); center(canvas,footer,540,1764,29,accent,true); center(canvas,"Gespielt im "+data.optString("skinName","Klassik-Elfenbein")+"-Style",540,1800,23,accent,false); canvas.drawLine(72,1819,1008,1819,line); center(canvas,data.optString("branding","LANLERO FLOW")+" · rhythm-card.example",540,1866,31,IVORY,true);
        return image;
    }
    /**
     * Writes one PNG chunk: big-endian data length, four ASCII type bytes, the data, then a CRC-32
     * over type and data but not the length.
     */
    private static void chunk(DataOutputStream stream, String name, byte[] data) throws IOException { byte[] raw=name.getBytes("US-ASCII"); stream.writeInt(data.length); stream.write(raw); stream.write(data); CRC32 crc=new CRC32(); crc.update(raw); crc.update(data); stream.writeInt((int)crc.getValue()); }
    private static void writePng(Bitmap image, File target) throws IOException {
        // Each row holds one filter byte plus four bytes per pixel; for 1080×1920 that is 4321 ×
        // 1920 = 8,296,320 bytes.
        int width=image.getWidth(),height=image.getHeight(); int[] pixels=new int[width*height]; image.getPixels(pixels,0,width,0,0,width,height); byte[] raw=new byte[(width*4+1)*height]; int out=0;
        // Rows use PNG filter 1 (Sub): each byte is stored as the difference from the same channel
        // of the pixel to its left, with previous reset to 0 so the first pixel is stored as is.
        // Channels go out in R, G, B, A order, and the byte cast wraps differences mod 256; red
        // 200 after red 198 stores 2.
        for(int y=0;y<height;y++){raw[out++]=1;int previous=0;for(int x=0;x<width;x++){int pixel=pixels[y*width+x];raw[out++]=(byte)(((pixel>>16)&255)-((previous>>16)&255));raw[out++]=(byte)(((pixel>>8)&255)-((previous>>8)&255));raw[out++]=(byte)((pixel&255)-(previous&255));raw[out++]=(byte)(((pixel>>>24)&255)-((previous>>>24)&255));previous=pixel;}}
        // Deflater's default output is a zlib stream, the format IDAT requires; BEST_SPEED trades
        // size for encode time, and the loop drains buffers until all input is compressed.
        byte[] compressed; Deflater deflater=new Deflater(Deflater.BEST_SPEED); try{deflater.setInput(raw);deflater.finish();ByteArrayOutputStream bytes=new ByteArrayOutputStream();byte[] buffer=new byte[65536];while(!deflater.finished())bytes.write(buffer,0,deflater.deflate(buffer));compressed=bytes.toByteArray();}finally{deflater.end();}
        // After width and height, IHDR gives bit depth 8, colour type 6 (RGBA), then the default
        // compression, filter and interlace methods. The PNG is written to a .next file and
        // renamed at the end, so a reader never sees a partly written card.
        File part=new File(target.getPath()+".next"); try(DataOutputStream stream=new DataOutputStream(new java.io.BufferedOutputStream(new FileOutputStream(part)))){stream.write(new byte[]{(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A});ByteArrayOutputStream header=new ByteArrayOutputStream();DataOutputStream h=new DataOutputStream(header);h.writeInt(width);h.writeInt(height);h.write(new byte[]{8,6,0,0,0});chunk(stream,"IHDR",header.toByteArray());chunk(stream,"IDAT",compressed);chunk(stream,"IEND",new byte[0]);} if(!part.renameTo(target)) throw new IOException("Share card save failed");
    }
}
