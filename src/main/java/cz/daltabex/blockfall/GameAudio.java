/*
 * Synthesizes the game's sound effects and a looping music track, caches them as WAV files, and
 * plays them only while the game is active, holds audio focus and has the matching toggle on. The
 * constructor hands synthesis to one worker thread, which posts back to the main handler to load
 * effects into the SoundPool and prepare a looping MediaPlayer. setActive and configure recompute
 * whether focus is wanted, and syncMusic then starts or pauses the music to match. After close,
 * the closed flag turns late callbacks and posted tasks into no-ops.
 */
package cz.daltabex.blockfall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main-thread handler receives work posted by the worker and, from Android O, audio-focus
 * callbacks, so the maps and flags are only touched on the main thread.
 */
final class GameAudio{private final Handler main=new Handler(Looper.getMainLooper());
private final ExecutorService worker=Executors.newSingleThreadExecutor();
private final SoundPool pool;private final AudioManager manager;private final AudioManager.OnAudioFocusChangeListener listener;
private AudioFocusRequest request;private final AudioAttributes attributes;
/**
 * play needs both a name-to-id entry here and that id in loaded, because SoundPool ids exist
 * before their samples have finished loading.
 */
private final Map<String,Integer> sounds=new HashMap<>();private final Set<Integer> loaded=new HashSet<>();
/**
 * focus means focus is held right now, while focusHeld records a grant not yet abandoned, so
 * abandon is only called after a successful request.
 */
private MediaPlayer music;private boolean focus,focusHeld,closed,active,effectsEnabled=true,musicEnabled=true;
private long lastMove,lastMunch;
GameAudio(Context context){manager=(AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
attributes=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
pool=new SoundPool.Builder().setMaxStreams(5).setAudioAttributes(attributes).build();
// Any change other than a full gain, including a transient loss, pauses all effect streams and the
// music, and a regained focus resumes only the music.
listener=change->{focus=change==AudioManager.AUDIOFOCUS_GAIN;
if(!focus){pool.autoPause();if(music!=null)try{if(music.isPlaying())music.pause();}catch(IllegalStateException ignored){}}else syncMusic();};
// Only loads that finish with status 0 become playable.
pool.setOnLoadCompleteListener((p,id,status)->{if(!closed&&status==0)loaded.add(id);});
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)request=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(listener,main).build();
File cache=new File(context.getCacheDir(),"audio-v1");
// Synthesized sounds are cached as WAV files and loaded on the main thread.
worker.execute(()->{try{cache.mkdirs();String[] names=new String[]{"move","rotate","land","clear","bomb","pacman","magic","ice","lightning","rainbow","magnet","single"};
// Existing files are reused, and each load is posted on its own, so effects become playable one at
// a time.
for(String name:names){File file=new File(cache,name+".wav");if(!file.isFile())writeWav(file,synthesize(name));main.post(()->{if(!closed)sounds.put(name,pool.load(file.getAbsolutePath(),1));});}
File loop=new File(cache,"neon-loop.wav");if(!loop.isFile())writeWav(loop,synthesize("music"));
// The player is stored before prepareAsync so that the error listener and close can release it
// while it is still preparing.
main.post(()->{if(closed)return;MediaPlayer player=new MediaPlayer();try{player.setAudioAttributes(attributes);player.setDataSource(loop.getAbsolutePath());player.setLooping(true);player.setVolume(.30f,.30f);
// Returning true marks the error as handled once the player is released.
player.setOnPreparedListener(p->{if(closed){p.release();return;}music=p;syncMusic();});player.setOnErrorListener((p,what,extra)->{if(music==p)music=null;p.release();return true;});music=player;player.prepareAsync();}
catch(Exception exception){if(music==player)music=null;player.release();}});}catch(Exception ignored){}});}
/**
 * The wanted focus depends on both toggles, so it is recomputed on every change.
 */
void configure(boolean effects,boolean music){effectsEnabled=effects;musicEnabled=music;if(!effects)pool.autoPause();updateFocus();syncMusic();}
/**
 * An unchanged value returns early, so repeated calls don't request focus again.
 */
void setActive(boolean value){if(active==value)return;active=value;if(!active)pool.autoPause();updateFocus();syncMusic();}
/**
 * Focus is wanted while active with at least one toggle on, for example active with effects off
 * and music on. focusHeld is OR-ed, so a failed repeat request keeps the record of an earlier
 * grant.
 */
private void updateFocus(){if(closed)return;boolean wanted=active&&(effectsEnabled||musicEnabled);if(wanted&&!focus){boolean granted=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?
manager.requestAudioFocus(request)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
manager.requestAudioFocus(listener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;focus=granted;focusHeld|=granted;}
else if(!wanted&&focusHeld){focus=false;focusHeld=false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)manager.abandonAudioFocusRequest(request);else manager.abandonAudioFocus(listener);}}
/**
 * IllegalStateException from a player in an unsuitable state is ignored.
 */
private void syncMusic(){if(music==null||closed)return;try{if(active&&focus&&musicEnabled){if(!music.isPlaying())music.start();}else if(music.isPlaying())music.pause();}catch(IllegalStateException ignored){}}
void play(String name){if(closed||!active||!focus||!effectsEnabled)return;long now=SystemClock.uptimeMillis();
// Moves play at most once every 55 ms and pacman once every 110 ms, so calls at 0, 40 and 60 ms
// play only at 0 and 60.
if(name.equals("move")){if(now-lastMove<55)return;lastMove=now;}if(name.equals("pacman")){if(now-lastMunch<110)return;lastMunch=now;}
// bomb plays at 0.80 volume and the others at 0.55, without looping and at normal rate.
Integer id=sounds.get(name);if(id!=null&&loaded.contains(id)){float volume=name.equals("bomb")?.80f:.55f;pool.play(id,volume,volume,1,0,1f);}}
/**
 * setActive(false) runs before closed is set, because updateFocus returns early once closed and
 * would otherwise keep focus.
 */
void close(){if(closed)return;setActive(false);closed=true;worker.shutdownNow();pool.release();if(music!=null){music.release();music=null;}main.removeCallbacksAndMessages(null);}
// Generates mono 16-bit samples at 22050 Hz for the named effect or the music loop.
static short[] synthesize(String name){double duration=name.equals("music")?32.0:name.equals("bomb")?.65:name.equals("clear")?.45:name.equals("magic")||name.equals("rainbow")?.50:name.equals("ice")?.60:name.equals("lightning")?.35:name.equals("magnet")?.55:name.equals("pacman")?.12:name.equals("land")?.15:.07;int sampleRate=22050;int count=(int)(sampleRate*duration);short[] wave=new short[count];Random random=new Random(8317);int[] chords=new int[]{45,41,48,43};int[] steps=new int[]{0,7,12,7,3,10,15,10,0,7,12,19,15,12,10,7};
// Notes convert MIDI numbers to Hz as 440·2^((n−69)/12): root 45 with step 0 gives a 220 Hz lead
// and a 110 Hz bass. Steps change every 0.25 s and chords every 2 s.
for(int i=0;i<count;i++){double time=i/(double)sampleRate;double value;if(name.equals("music")){double beat=time%.25;double bar=time%.5;int root=chords[(int)(time/2.0)%4];double lead=440.0*Math.pow(2,(root+12+steps[(int)(time/.25)%16]-69)/12.0);double bass=440.0*Math.pow(2,(root-69)/12.0);value=Math.sin(2*Math.PI*lead*time)*.14*Math.exp(-beat*12)*Math.min(1,beat*150)
+Math.sin(2*Math.PI*bass*time)*.12*Math.exp(-bar*5)*Math.min(1,bar*100)
+Math.sin(2*Math.PI*(bar*55+(1-Math.exp(-bar*30))*6))*.14*Math.exp(-bar*35)
+(2*random.nextDouble()-1)*.025*Math.exp(-beat*85);}else{double progress=time/duration;double envelope=Math.sin(Math.min(1,progress)*Math.PI)*Math.exp(-progress*2);
// The fixed Random seed makes output identical on every run, matching cached files. The arpeggio
// effects step through four notes by quarters of duration, so progress 0.3 picks note 76, about
// 659 Hz.
switch(name){case "clear":{double freq=440*Math.pow(2,(new int[]{72,76,79,84}[Math.min(3,(int)(progress*4))]-69)/12.0);value=Math.sin(2*Math.PI*freq*time)*.65*envelope;break;}case "bomb":{value=(Math.sin(2*Math.PI*(90*time-45*time*time))*.40+(2*random.nextDouble()-1)*.55)*Math.exp(-progress*6)*Math.min(1,time*250);break;}case "pacman":{double phase=time*450+500*duration/Math.PI*(1-Math.cos(progress*Math.PI));value=Math.sin(2*Math.PI*phase)*.50*envelope;break;}case "magic":case "rainbow":{double freq=440*Math.pow(2,(new int[]{72,76,79,84}[Math.min(3,(int)(progress*4))]-69)/12.0);value=Math.sin(2*Math.PI*freq*time)*.65*envelope;break;}case "ice":{value=(Math.sin(2*Math.PI*1450*time)+.35*Math.sin(2*Math.PI*2175*time))*.50*envelope;break;}case "lightning":{value=((2*random.nextDouble()-1)*.50+.30*Math.sin(2*Math.PI*170*time))*envelope;break;}case "magnet":{value=Math.sin(2*Math.PI*(180*time+650*time*time))*.60*envelope;break;}case "single":value=Math.sin(2*Math.PI*1046*time)*.55*envelope;break;default:{double freq=name.equals("rotate")?800:name.equals("land")?130:520;value=Math.sin(2*Math.PI*freq*time)*.60*envelope;break;}}
}value=Math.max(-.9,Math.min(.9,value));wave[i]=(short)(value*32767);}return wave;}
/**
 * The RIFF size is data bytes plus 36, so a 0.07 s move gives 1543 samples, 3086 data bytes and
 * 3122. Writing to a .tmp file and then renaming means a partly written file never passes the
 * isFile check.
 */
static void writeWav(File file,short[] samples)throws IOException{File temporary=new File(file.getPath()+".tmp");try(DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))){out.writeBytes("RIFF");le(out,samples.length*2+36,4);out.writeBytes("WAVEfmt ");le(out,16,4);le(out,1,2);le(out,1,2);le(out,22050,4);le(out,44100,4);le(out,2,2);le(out,16,2);out.writeBytes("data");le(out,samples.length*2,4);for(short sample:samples)le(out,sample,2);}if(!temporary.renameTo(file))throw new IOException("Audio cache rename failed");}
/**
 * Writes the low byte first, as WAV expects, and writeByte keeps only the low 8 bits of each
 * shift.
 */
static void le(DataOutputStream out,int value,int bytes)throws IOException{for(int i=0;i<bytes;i++)out.writeByte(value>>>(i*8));}}
