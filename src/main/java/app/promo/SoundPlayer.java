/*
 * Plays short sounds through a single SoundPool, addressed by integer keys the caller chooses.
 * initialize has to run before any other method, since the constructor leaves the pool and the
 * three maps null. A sound comes in at once from a resource through load, or lazily from an asset
 * descriptor given to registerDescriptor and loaded on the first play of its key. play stores each
 * new stream id under its key so pause can reach the latest stream.
 */
package app.promo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

public class SoundPlayer {
    private static SoundPlayer instance = null;
    private final int statusMissing;
    private final int statusReady;
    private final int statusLoaded;
    private Context context;
    private SoundPool soundPool;
    private Hashtable<Integer,Integer> soundIds;
    private Hashtable<Integer,AssetFileDescriptor> pendingDescriptors;
    private Hashtable<Integer,Integer> streamIds;

    public SoundPlayer(){
        this.statusMissing = 0;
        this.statusReady = 1;
        this.statusLoaded = 2;
    }

    public static SoundPlayer getInstance(){
        if(instance==null){
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * A key already in soundIds gives statusReady; a key with only a pending descriptor starts its
     * load and gives statusLoaded; a key in neither gives statusMissing.
     */
    private int ensureLoaded(int key){
        try {
            if (!soundIds.containsKey(key)) {
                if (!pendingDescriptors.containsKey(key))
                    return statusMissing;
                AssetFileDescriptor descriptor = pendingDescriptors.get(key);
                Integer soundId = soundPool.load(descriptor, 0x1);
                soundIds.put(key, soundId);
                return statusLoaded;
            }
        }
        catch(Exception e){

        }
        return statusReady;
    }

    public void release(){
        if(this.soundPool!=null)
            this.soundPool.release();
    }

    /**
     * Pauses the stream that the last play of id started. If id never played, get() returns null
     * and unboxing throws; the catch turns that into a silent no-op.
     */
    public void pause(int id){
        try {
            this.soundPool.pause(streamIds.get(id));
        }catch(Exception ee){

        }
    }

    public void load(int id, int resId){
        this.soundIds.put(id, this.soundPool.load(this.context, resId, 0x1));
    }

    public void registerDescriptor(int key, AssetFileDescriptor afd){
        Integer reg = this.soundIds.get(key);
        // A key that already has a sound id keeps it; otherwise a later descriptor for the same
        // key replaces the pending one.
        if(reg==null) {
            this.pendingDescriptors.put(key, afd);
        }
    }

    public void initialize(Context context){
        this.context = context;
        // At most 4 streams play at once; 0 is the unused quality argument.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new Hashtable<>();
        this.pendingDescriptors = new Hashtable<>();
        this.streamIds = new Hashtable<>();
    }

    public void play(int id){
        this.play(id, 0);
    }

    public void playLooping(int id){
        // A loop count of -1 makes SoundPool repeat until the stream is paused or stopped, while 0
        // plays once.
        this.play(id, -1);
    }

    public void play(int id, int count){
        try {
            int loadStatus = ensureLoaded(id);
            // Only statusReady plays, so a descriptor-registered sound is silent on the call that
            // starts its load and plays from the next call on.
            if (loadStatus == statusReady)
                streamIds.put(id, this.soundPool.play(soundIds.get(id), 1.0f, 1.0f, 1, count, 1.0f));
        } catch(Exception ex){

        }
    }

    public void resume(int id){
        try {
            this.soundPool.resume(soundIds.get(id));
        }catch(Exception ee){

        }
    }
}
