package com.talnelix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.c_2;
import com.google.android.exoplayer.hls.e_2;
import com.google.android.exoplayer.hls.h_2;
import com.google.android.exoplayer.hls.k_2;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource$InvalidResponseCodeException;
import com.google.android.exoplayer.util.ManifestFetcher;

import h4.d_2;
import h4.g_2;
import h4.i_2;
import h4.j_2;

import java.io.File;
import java.io.IOException;

/**
 * A wrapper around {@link ExoPlayer} that plays a video into a GL texture and reports
 * its state to native code. HLS and non-HLS sources are prepared differently.
 */
public class NVideoImpl implements ExoPlayer.c_2 , MediaCodecVideoTrackRenderer.d_2
{
	private ExoPlayer mPlayer = null;
	private SurfaceTexture mTexture = null;
	private Surface mSurface = null;
	private MediaCodecVideoTrackRenderer mVideoRenderer = null;
	private MediaCodecAudioTrackRenderer mAudioRenderer = null;
	private Handler mHandler = null;
	/**
	 * This handle is passed back to every native setter.
	 */
	private long mNativePtr;
	private Context mContext;
	private String mSource;
	private Object mPlayerSync = new Object(); 
	/**
	 * Set by onPlayerError; playing() reloads when this is set and the player is idle.
	 */
	private boolean mNeedsReprepare = false;
	/**
	 * This buffer is reused on every frame to hold the 4x4 texture transform.
	 */
	private float mLatestMatrix[] = new float[16];

	  /**
	   * Buffer segment size for all media chunks.
	   */
	  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

	  /**
	   * Buffer segment count.
	   */
	  private static final int BUFFER_SEGMENT_COUNT = 256;
	  
	  /**
	   * Buffer segment count for main chunks.
	   */
	  private static final int MAIN_BUFFER_SEGMENTS = 254;

	  /**
	   * Buffer segment count for text chunks.
	   */
	  private static final int TEXT_BUFFER_SEGMENTS = 2;

	  /**
	   * Buffer segment count for audio chunks.
	   */
	  private static final int AUDIO_BUFFER_SEGMENTS = 54;
	
	/**
	 * The player is created and used only through runnables on the main looper. Later posts to the
	 * same handler run in order, so their runnables see mPlayer already set.
	 */
	NVideoImpl(final long nativePtr, final String source, final Context context) {
		mNativePtr = nativePtr;
		mSource = source;
		mContext = context;		
		
		//we're going to be injecting code into the main thread, so create the handler
		mHandler = new Handler(mContext.getMainLooper());
		
		//create player on main thread and kick off loading
    	mHandler.post(new Runnable() { 
    		public void run() {
    			mPlayer = ExoPlayer.b_2.a(2);
    			mPlayer.b(NVideoImpl.this);
    			load();
    		} 
    	});
	}
	
	/**
	 * Picks the HLS or non-HLS backend from the source's file extension
	 */
	private void load() {

		
		//the source is either a web URL or a local file path
		Uri uri;
		String type;
		// Any other string, including other URI schemes, is treated as a local file path.
		if( mSource.startsWith("http://") || mSource.startsWith("https://")  ||
			mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://") ) {
			uri = Uri.parse(mSource);
		}
		else {
			uri = Uri.fromFile(new File(mSource));		
		}

		//get the type from the end of the URL
		type = uri.getLastPathSegment();
		if( type != null ) {
		    int dot = type.lastIndexOf(".");
		    if( dot >= 0 ) {
		    	type = type.substring(dot);
		    	if( type.equalsIgnoreCase(".m3u8") ) {
				    prepareHLS ();
					return;
		    	}
		    }
		}
	    prepareNonHLS ();
	}
	
	/**
	 * Called when something goes wrong during manifest loading
	 */
	public void onManifestError() {
		Log.e("ASG", "MANIFEST ERROR");
		setStatus(mNativePtr, 4);
	}
	
	/**
	 * Called when the player reports an error
	 */
	@Override
	public void onPlayerError(ExoPlaybackException e) {
		Log.e("ASG", "PLAYER ERROR");
		
		//lookup actualcause of error
        Throwable cause = e.getCause();
        if (cause instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
        	// The two recognised causes send false with a specific code; every other cause sends
        	// true with code 0.
        	setErrorDetails(mNativePtr, false, 2);
        }
        else if (cause instanceof HttpDataSource$InvalidResponseCodeException) {
        	setErrorDetails(mNativePtr, false, 1);
        } 
        else {
        	setErrorDetails(mNativePtr, true, 0);
        }
        
        //mark that we have failed for further issues
        mNeedsReprepare = true;
		setStatus(mNativePtr, 4);
	}	

    /**
     * Map Exoplayer's state to ours
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) 
    {
        switch (playbackState) {
        
        case 3: // buffering
        case 2: // preparing
        	setStatus(mNativePtr, 2);
            break;
                
        case 4: // ready
        	if( mPlayer != null ) {
        		// The duration is sent each time the state reaches ready, and before the status.
        		setDuration(mNativePtr, mPlayer.g());
        	}
            if (playWhenReady) {
            	setStatus(mNativePtr, 3);
            } else {
            	setStatus(mNativePtr, 1);
            }
            break;
        case 1: // idle
            break;
        case 5: // ended
        	setStatus(mNativePtr, 5);
            break;
        }
    }
    
    /**
     * Called when the video size changes; passes on the frame size and pixel aspect
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    	// For example, 1440x1080 with a ratio of 1.333 gives about 1.78. A height of 0 gives
    	// Infinity or NaN, which is passed on as is.
    	float pixelAspect = ((float)width * pixelWidthHeightRatio) / (float)height;
    	setFrameProperties(mNativePtr, width, height, pixelAspect);
    }
   
	/**
	 * Start or pause playing of the video
	 */	
    public void playing(final boolean state) {
    	mHandler.post(new Runnable() { 
    		public void run() {  
    			
    			//play triggers the reload if we're in error
    			if( mPlayer.e() == 1 && mNeedsReprepare ) {
    				load();
    				mNeedsReprepare = false;
    			}

    			mPlayer.d(state);
    		} 
    	});
    }
    
    /**
     * Seek the video to the given time
     */
    public void seekTo(final long milliseconds) { 
    	mHandler.post(new Runnable() { 
    		public void run() {  
    			mPlayer.c(milliseconds);
    		} 
    	});
    }
    
    /**
     * Generate a new SurfaceTexture for supplied GL texture
     */
    public void setTexture(int texture) {
    	
    	//the old surface/texture are released on the main thread once the new surface is handed over
    	final SurfaceTexture oldTexture = mTexture;
    	final Surface oldSurface = mSurface;

		//create texture and surface
		mTexture = new SurfaceTexture(texture);
		mSurface = new Surface(mTexture);
		mHandler.post(new Runnable() { 
    		public void run() {

    			//hand the new surface to the video renderer
    			if( mVideoRenderer != null ) {
    				mPlayer.f(mVideoRenderer, 1, mSurface);
    			}

    			//then remove the old surface/texture, so the decoder never draws to a released one
    			if( oldTexture != null ) {
    				oldTexture.release();
    			}
    			if( oldSurface != null ) {
    				oldSurface.release();
    			}
    		} 
    	});
    }
	
	/**
	 * Update the volume for the audio renderer
	 */
	public void setVolume(final float left, final float right) {
    	mHandler.post(new Runnable() {
    		public void run() {
    			if( mAudioRenderer != null ) {
    				// Both channels are averaged into one gain, so 0.2 and 0.8 give 0.5.
    				mPlayer.f(mAudioRenderer, 1, (left+right)*0.5f);
    			}
    		}
    	}); 
    }
    
    /**
     * updateTexImage needs the GL context that owns the texture to be current. The method returns
     * 0 until the player exists.
     */
    public long updateFrame() {
    	long result = 0;
    	
    	//grab the latest frame from the surface - we're on the GL thread here
    	if( mTexture != null ) {
	    	mTexture.updateTexImage();
	    	mTexture.getTransformMatrix(mLatestMatrix);
	    	setTransformationMatrix(mNativePtr, mLatestMatrix);
    	}
    	
    	//query the player
    	if( mPlayer != null ) {
    		result = mPlayer.h();
    	}
    	
    	return result;
    }
    
    /**
     * The player is released on the main thread, and the texture and surface after it there, so
     * the decoder never draws to a released surface.
     */
    public void cleanup() {
    	//free the core player
    	mHandler.post(new Runnable() {
    		public void run() {
	    		if( mPlayer != null ) {
	    			mPlayer.release();
	    		}
		
	    		//free up surface
	    		if( mTexture != null ) {
	    			mTexture.release();
	    		}
	    		if( mSurface != null ) {
	    			mSurface.release();
	    		}
    		}
    	});
    }

    /**
     * Fetches the HLS playlist and builds the renderers once it has arrived
     */
    private static final class AsyncRendererBuilder implements ManifestFetcher.b_2 {

    private final Context context;
    private final String userAgent;
    private final ManifestFetcher playlistFetcher;
    private final NVideoImpl player;

    private boolean canceled;

    public AsyncRendererBuilder(Context context, String userAgent, String url,
    		NVideoImpl player) {
    	this.context = context;
        this.userAgent = userAgent;
        this.player = player;
        h_2 playlistParser = new h_2();
        playlistFetcher = new ManifestFetcher(url,
                new j_2(context, userAgent), playlistParser);
    }

    public void cancel() {
        canceled = true;
    }

    public void init() {
        // Callbacks arrive on the main looper, so the renderers are built on the player's thread.
        playlistFetcher.d(player.mHandler.getLooper(), this);
    }

    @Override
    public void onSingleManifest(Object manifest) {
        onSingleManifest((HlsPlaylist) manifest);
    }

    public void onSingleManifest(HlsPlaylist manifest) {
        if (canceled) {
            return;
        }

        Handler mainHandler = player.mHandler;
        // Video and audio share one load control and so share one allocator of 64 KiB segments.
        a4.d_2 loadControl = new a4.d_2(new g_2(BUFFER_SEGMENT_SIZE));
        h4.h_2 bandwidthMeter = new h4.h_2();
        k_2 adaptiveEvaluator = new k_2();

        boolean hasContentVariants = false;
        if (manifest instanceof e_2) {
            ((e_2) manifest).e.isEmpty();
            // A separate audio source is built only when the playlist is an e_2 whose d list is
            // non-empty.
            hasContentVariants = !((e_2) manifest).d.isEmpty();
        }

        // Build the video renderer.
        j_2 dataSourceFactory = new j_2(context, bandwidthMeter, userAgent);
        c_2 videoChunkSource = new c_2(true, dataSourceFactory, manifest,
                com.google.android.exoplayer.hls.b_2.c(context), bandwidthMeter, adaptiveEvaluator);
        // 65536 * 254 = 16,646,144 bytes of video buffer; the audio source below gets 65536 * 54 =
        // 3,538,944 bytes.
        com.google.android.exoplayer.hls.i_2 videoSampleSource = new com.google.android.exoplayer.hls.i_2(videoChunkSource, loadControl,
                BUFFER_SEGMENT_SIZE * MAIN_BUFFER_SEGMENTS, mainHandler, null,
                0);

        player.mVideoRenderer = new MediaCodecVideoTrackRenderer(context, videoSampleSource,
        		com.google.android.exoplayer.d_2.a, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, mainHandler, player, 50);

        // Build the audio renderer.
        final MediaCodecAudioTrackRenderer audioRenderer;
        if (hasContentVariants) {
            j_2 audioDataSource = new j_2(context,
                    bandwidthMeter, userAgent);
            c_2 audioChunkSource = new c_2(false,
                    audioDataSource, manifest, com.google.android.exoplayer.hls.b_2.b(),
                    bandwidthMeter, adaptiveEvaluator);
            com.google.android.exoplayer.hls.i_2 audioSampleSource = new com.google.android.exoplayer.hls.i_2(
                    audioChunkSource, loadControl, BUFFER_SEGMENT_SIZE
                            * AUDIO_BUFFER_SEGMENTS, mainHandler, null,
                    0);
            // This audio renderer reads from both the video and the audio sample sources.
            audioRenderer = new MediaCodecAudioTrackRenderer(
            		new com.google.android.exoplayer.e_2[] { videoSampleSource,
                            audioSampleSource }, com.google.android.exoplayer.d_2.a,
                    null, true, player.mHandler, null,
                    b4.a_2.a(context),
                    AudioManager.STREAM_MUSIC);
        } else {
            audioRenderer = new MediaCodecAudioTrackRenderer(
                    videoSampleSource, com.google.android.exoplayer.d_2.a, null, true,
                    player.mHandler, null,
                    b4.a_2.a(context),
                    AudioManager.STREAM_MUSIC);
        }
        player.mAudioRenderer = audioRenderer;
		player.mPlayer.a(player.mVideoRenderer, player.mAudioRenderer);
		// If setTexture has not run yet, its posted runnable attaches the surface later.
		if (player.mSurface != null)
		{
			player.mPlayer.f(player.mVideoRenderer, 1, player.mSurface);
		}
    }

	@Override
    public void onSingleManifestError(IOException e) {
        if (canceled) {
            return;
        }
        // This sends the same status 4 as a player error, with its error details, and marks the
        // player for a reload on the next play.
        boolean badResponse = e instanceof HttpDataSource$InvalidResponseCodeException;
        player.setErrorDetails(player.mNativePtr, !badResponse, badResponse ? 1 : 0);
        player.mNeedsReprepare = true;
        player.onManifestError();
    }

}

/**
 * Prepare the backend for HLS video - assumes player is already on the right thread
 */
private void prepareHLS() {
	final AsyncRendererBuilder builder = new AsyncRendererBuilder (mContext, "ArPlayer", mSource, this);
	builder.init();
}


/**
 * Prepare the back end for non-HLS video
 */
private void prepareNonHLS() { 
	//the source is either a web URL (read over HTTP) or a local file
	Uri uri;
	d_2 data;
	if( mSource.startsWith("http://") || mSource.startsWith("https://")  ||
		mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://") ) {
		uri = Uri.parse(mSource);
		data = new i_2("ArPlayer", null);
	}
	else {
		uri = Uri.fromFile(new File(mSource));
		data =  new FileDataSource();
	}
	// These literals equal BUFFER_SEGMENT_SIZE and BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT =
	// 16,777,216 bytes, and they have to be kept in step with those constants by hand.
	g_2 allocator = new g_2(BUFFER_SEGMENT_SIZE);
	ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, data, allocator, 65536 * 256 /* BUFFER_SIZE */);
	
	mVideoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource, com.google.android.exoplayer.d_2.a, 
			MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0, mHandler, this, -1);
	// Audio and video read from the same extractor sample source.
	mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, com.google.android.exoplayer.d_2.a); 
	mPlayer.a(mVideoRenderer, mAudioRenderer);
	if (mSurface != null && mVideoRenderer != null)
	{
		mPlayer.f(mVideoRenderer, 1, mSurface);
	}	
}

/**
 * Native setters are called from the main thread in the callbacks and from the caller of
 * updateFrame.
 */
public native void setStatus(long nativePtr, int status);
public native void setErrorDetails(long nativePtr, boolean present, int errorCode);
public native void setFrameProperties(long nativePtr, int width, int height, float pixelAspect);
public native void setDuration(long nativePtr, long duration);
public native void setTransformationMatrix(long nativePtr, float[] matrix);

/**
 * These empty callbacks are required by the listener interfaces.
 */
@Override
public void onPlayWhenReadyCommitted() {
	
}

@Override
public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
	// A decoder could not be initialized, nothing to do here
}

@Override
public void onCryptoError(MediaCodec.CryptoException e) {
	// A crypto error occurred (i.e. for DRM), nothing to do here
}

@Override
public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
	// Decoder was successfully initialized, nothing much to do here
}
@Override
public void onDroppedFrames(int count, long elapsedMs) {} ;
@Override
public void onDrawnToSurface(Surface surface) {} ;
}
