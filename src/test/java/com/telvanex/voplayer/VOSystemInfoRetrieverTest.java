package com.telvanex.voplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The system info of the Robolectric device, cached, with the audio re-read on every call. */
@RunWith(RobolectricTestRunner.class)
public class VOSystemInfoRetrieverTest {

    @Test
    public void robolectricDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // the device's decoders: AVC listing a flexible colour format first, and AC3
        ShadowMediaCodecList.addCodec(decoder("OMX.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1280, 720),
                0x7F420888, 21));
        ShadowMediaCodecList.addCodec(decoder("OMX.test.ac3.decoder", MediaFormat.createAudioFormat("audio/ac3", 48000, 6)));
        // and a secure HEVC decoder
        MediaFormat hevc = MediaFormat.createVideoFormat("video/hevc", 1920, 1080);
        hevc.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback, true);
        ShadowMediaCodecList.addCodec(decoder("OMX.test.hevc.decoder", hevc, 21));

        VOSystemInfo info = VOSystemInfoRetriever.getSystemInfo(context);

        assertEquals(Build.VERSION.SDK_INT, info.androidVersion);
        assertEquals(Build.MODEL, info.deviceModel);
        assertEquals(Build.MANUFACTURER, info.deviceManufacturer);
        assertTrue(info.devicePlatform, info.devicePlatform.endsWith("_" + Build.HARDWARE));
        assertNotNull(info.osArch);
        // width is the longer side of the display
        assertTrue(info.screenHeight > 0);
        assertTrue(info.screenWidth >= info.screenHeight);
        assertTrue(info.cpuCount > 0);
        assertEquals(0, info.codecTypeException);
        // the first AVC decoder, and its first colour format that is not a flexible one
        assertEquals("OMX.test.avc.decoder", info.codecName);
        assertEquals(21, info.codecColorFormat);
        // the secure HEVC decoder fills the HEVC fields only; the plain AVC decoder gets the fallback name
        assertEquals("OMX.test.hevc.decoder", info.codecNameHevc);
        assertEquals("OMX.test.hevc.decoder", info.secureCodecNameHevc);
        assertEquals("OMX.test.avc.decoder.secure", info.secureCodecName);
        // no HDMI audio: stereo PCM
        assertEquals(2, info.audioChannels);
        assertArrayEquals(new int[] { AudioFormat.ENCODING_PCM_16BIT }, info.audioEncodings);

        // an HDMI sink plugged later: 6 channels; AC3 is kept as the device decodes it, DTS never
        Intent plug = new Intent("android.media.action.HDMI_AUDIO_PLUG")
                .putExtra("android.media.extra.AUDIO_PLUG_STATE", 1)
                .putExtra("android.media.extra.MAX_CHANNEL_COUNT", 6)
                .putExtra("android.media.extra.ENCODINGS", new int[] {
                    AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_DTS });
        context.sendStickyBroadcast(plug);

        assertSame(info, VOSystemInfoRetriever.getSystemInfo(context));
        assertEquals(6, info.audioChannels);
        assertArrayEquals(new int[] { AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_PCM_16BIT }, info.audioEncodings);
    }

    private static MediaCodecInfo decoder(String name, MediaFormat format, int... colorFormats) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setColorFormats(colorFormats).build())
                .build();
    }
}
