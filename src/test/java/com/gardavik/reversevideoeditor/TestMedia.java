package com.gardavik.reversevideoeditor;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes small numbered videos for the tests and reads back what a job wrote. Picture i of a made
 * video is one grey level, 20 + 10 * i, so the levels read back tell which pictures arrived and in
 * what order.
 */
public class TestMedia {

	public static final int WIDTH = 64, HEIGHT = 48, SAMPLE_RATE = 44100;

	/** Writes pictures at fps, with a mono tone of the same length when withSound is set. */
	public static File makeVideo(File file, int pictures, int fps, boolean withSound) throws Exception {
		file.getParentFile().mkdirs();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, withSound ? 1 : 0);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4);
		recorder.setVideoQuality(1);
		recorder.setFrameRate(fps);
		recorder.setGopSize(1);
		if (withSound) {
			recorder.setSampleRate(SAMPLE_RATE);
		}
		recorder.start();
		for (int i = 0; i < pictures; i++) {
			Frame picture = new Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3);
			ByteBuffer pixels = (ByteBuffer) picture.image[0];
			byte level = (byte) (20 + 10 * i);
			for (int p = 0; p < pixels.capacity(); p++) {
				pixels.put(p, level);
			}
			recorder.record(picture);
			if (withSound) {
				short[] samples = new short[SAMPLE_RATE / fps];
				for (int s = 0; s < samples.length; s++) {
					samples[s] = (short) (8000 * Math.sin(2 * Math.PI * 440 * s / SAMPLE_RATE));
				}
				recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples));
			}
		}
		recorder.stop();
		recorder.release();
		return file;
	}

	/** The grey level of each picture in the file, in order (the mean of its first channel). */
	public static List<Integer> levels(String path) throws Exception {
		List<Integer> levels = new ArrayList<Integer>();
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		grabber.start();
		Frame picture;
		while ((picture = grabber.grabImage()) != null) {
			ByteBuffer pixels = (ByteBuffer) picture.image[0];
			long sum = 0;
			int stride = picture.imageStride, channels = picture.imageChannels;
			for (int y = 0; y < picture.imageHeight; y++) {
				for (int x = 0; x < picture.imageWidth; x++) {
					sum += pixels.get(y * stride + x * channels) & 0xff;
				}
			}
			levels.add(Math.round((float) sum / (picture.imageWidth * picture.imageHeight)));
		}
		grabber.release();
		return levels;
	}

	/** The index of the made picture whose level is nearest (the codec reads 20 + 10 * i back as about 16 + 10 * i). */
	public static int pictureIndex(int level) {
		return Math.round((level - 16) / 10f);
	}

	/** Seconds of mono sound in the file: the samples of its audio frames over the sample rate. */
	public static double soundSeconds(String path) throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
		grabber.start();
		long samples = 0;
		Frame sound;
		while ((sound = grabber.grabSamples()) != null) {
			samples += sound.samples[0].limit();
		}
		double seconds = grabber.getSampleRate() == 0 ? 0 : (double) samples / grabber.getSampleRate();
		grabber.release();
		return seconds;
	}
}
