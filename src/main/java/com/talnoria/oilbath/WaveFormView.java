/*
 * Plots one or more interleaved channels as a scrolling line graph over a fixed time window.
 * renderFrame copies the current data array into the samples buffer at writeIndex, scaled so that
 * minValue maps to 0 and maxValue to range. When the buffer is full, writing wraps to the start
 * and the time labels are regenerated. With dynamic range on, the bounds are then recomputed from
 * the stored samples and every sample is rescaled. onDraw draws the grid and labels, then the
 * samples before writeIndex in lineColor and the ones after it, left from the previous pass, in
 * previousColor. setSampling, setRange and setData are needed before the first renderFrame.
 */
package com.talnoria.oilbath;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WaveFormView extends View {

	private Paint paint;
	/**
	 * Writes assume writeIndex + data.length never passes samples.length. This holds when
	 * data.length equals channels, since the buffer holds divisions * channels values.
	 */
	private Double[] data;
	/**
	 * Ring of scaled values; indices below writeIndex hold the current pass.
	 */
	private Double[] samples;
	/**
	 * Height in sample units that fills the plot; maxValue - minValue is stretched onto it.
	 */
	private double range;
	private int divisions = 15;
	private String[] timeLabels = null;
	private String[] valueLabels = null;
	private String title;
	private int lineColor = 0;
	private int previousColor = 0;
	private static final String TAG = WaveFormView.class.getName();

	// Range of data samples
	private double minValue = 0.;
	private double maxValue = 0.;
	private double minRange = 0.;
	private boolean dynamicRange = false;

	// Layout related settings
	private int currentHeight = 0;
	private int currentWidth = 0;
	private float period = 0.f;
	/**
	 * Static, so setSampling on any instance changes the window used for every instance's time
	 * labels.
	 */
	private static double timeSpan = 60.;
	private boolean initialized = false;

	// Sampling
	private int channels = 0;
	private boolean ready = false;

	Context context;
	/**
	 * Next free slot in samples; it is also the lock object for onDraw and for the wrap in
	 * pushData.
	 */
	private Integer writeIndex = 0;
	private float padding = 10;
	/**
	 * leftMargin is 20 at the default padding, leaving room for the value labels.
	 */
	private float leftMargin = padding * 2;
	private float textSize = 20;
	/**
	 * Multiplier from data units to sample units, range / (maxValue - minValue); it is first set
	 * in renderFrame.
	 */
	private double scale = 0.;
	private double pixelsPerSample = 0.;

	/**
	 * Constructor used when inflating the view from a layout
	 */

	public WaveFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		paint = new Paint();
		// Inflated views start with range 1 and no title.
		range = 1.;
	}

	/**
	 * Constructor used to create a waveform programmatically
	 */

	public WaveFormView(Context context, double range, String title) {
		super(context);
		this.context = context;
		paint = new Paint();
		this.title = title;
		this.range = range;
		writeIndex = 0;
	}

	private void pushData() {

		// Measures lazily, so the x positions below have a spacing even if onMeasure has not run.
		if (pixelsPerSample == 0.) {
			measureView();
		}

		// The wrap is checked before writing, so a full buffer is drawn once before the next group
		// overwrites index 0.
		if (writeIndex >= samples.length) {
			Log.v(TAG, "---------------Limit called");
			synchronized (writeIndex) {
				writeIndex = 0;
			}
			updateTimeLabels();

			if (dynamicRange) {
				// Find new Max and Min
				double lastMax = maxValue;
				// Stored samples are converted back into data units as sample / scale + minValue.
				// With range 1, min 0 and max 10, a stored 0.5 becomes 5.
				double min = samples[0] / scale + minValue;
				maxValue = min;

				for (int i = 1; i < samples.length; i++) {
					double sample = samples[i] / scale + minValue;

					if (sample < min) {
						min = sample;
					}
					if (sample > maxValue) {
						maxValue = sample;
					}
				}

				// Widens a narrow spread around its midpoint: min 4, max 5 and minRange 2 give 3.5
				// to 5.5.
				if ((maxValue - min) < minRange) {
					double mid = (min + maxValue) * 0.5;
					maxValue = mid + minRange * 0.5;
					min = mid - minRange * 0.5;
				}

				// A flat pass keeps the previous interval width, centred on its value.
				if (maxValue == min) {
					double half = (lastMax - minValue) * 0.5;
					maxValue = min + half;
					min = min - half;
				}

				// Create conversion from old to new values
				double oldMin = minValue;
				double oldScale = scale;

				minValue = min;
				// The interval is nonzero here when the previous one was, so scale stays finite.
				scale = range / (maxValue - minValue);

				updateValueLabels();

				// Update data array
				for (int i = 0; i < samples.length; i++) {
					// Each stored value goes back to data units with the old scale and minimum,
					// then forward with the new ones, so earlier points keep their data values on
					// the new axis.
					samples[i] = (samples[i] / oldScale + oldMin - minValue) * scale;
				}
			}
		}


		double width = currentWidth - padding * 3;
		double xL = leftMargin + writeIndex * pixelsPerSample;
		double xR = xL + channels * pixelsPerSample;
		double yT = padding;
		// 30 pixels at the bottom are kept for the time labels, matching onDraw.
		double yB = yT + (currentHeight - 30) - padding * 2;

		Log.v(TAG, "---------------Signal OnDraw: xL = " + xL + " xR = " + xR + " yT = " + yT + " yB = " + yB + " width = " + width);
		int temp = writeIndex;
		for (int i = 0; i < data.length; i++) {
			samples[writeIndex + i] = (data[i] - minValue) * scale;
			temp++;
		}
		writeIndex = temp;

		// Repaints from the left margin to one group past the old write position, covering the
		// points just written.
		invalidate((int)leftMargin, (int)yT, (int)xR, (int)yB);
	}


	/**
	 * Update the time array to match the way the sampling is occurring
	 */

	private void updateTimeLabels() {
		if (timeLabels == null) {
			timeLabels = new String[6];
		}

		// Six labels, timeSpan / 5 seconds apart, starting one step after the current time; with a
		// 60-second span they step by 12 seconds.
		double dTime = timeSpan/5.0;
		Calendar c = Calendar.getInstance();
		SimpleDateFormat dbFormat = new SimpleDateFormat("HH:mm:ss.S", Locale.US);
		double time = 0.;

		for (int i = 0; i < 6; i++) {
			c.setTimeInMillis(c.getTimeInMillis() + (long)(1000*dTime));
			timeLabels[i] = dbFormat.format(c.getTime());
			time += dTime;
		}
	}

	private void updateValueLabels() {
		if (valueLabels == null) {
			valueLabels = new String[3];
		}

		// Three labels from top to bottom: maxValue, the midpoint and minValue. Each is divided by
		// range and cut to five characters when longer than six. With min 0, max 10 and range 1
		// they read 10.0, 5.0 and 0.0.
		Double dValue = (maxValue - minValue)/2.0;
		Double value = maxValue;

		for (int i = 0; i < 3; i++) {
			valueLabels[i] = Double.toString(value/range);
			if (valueLabels[i].length() > 6) {
				valueLabels[i] = valueLabels[i].substring(0,5);
			}
			value = value - dValue;
		}

	}

	/**
	 * Takes the view size from the display and computes the horizontal
	 * distance between samples
	 */

	private void measureView() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screen = new Point();
		display.getSize(screen);

		// The current size is taken from the display, with the height capped at 300

		currentWidth = screen.x;
		currentHeight = screen.y;

		if (currentHeight > 300)
			currentHeight = 300;

		// Spreads divisions * channels slots over the width minus 40 pixels. A 1080-pixel screen
		// with 60 divisions and 2 channels gives (1080 - 40) / 120, about 8.67 pixels per slot.
		pixelsPerSample = (double)(currentWidth - 4 * padding) / (double)(divisions * channels);
		Log.v(TAG, "---------------onMeasure called with width " + currentWidth + " and height " + currentHeight);
	}

	public void clear() {
		for (int i = 0; i < samples.length; i++) {
			samples[i] = 0.;
		}
	}

	/**
	 *
	 * @param min minimum value of range
	 * @param max maximim value of range
	 * @param minimum minimum range interval (default = 0)
	 */

	public void setRange(double min, double max, double minimum) {
		maxValue = max;
		minValue = min;
		minRange = minimum;
	}

	/**
	 *
	 * @param period resample interval
	 * @param channels number of data elements
	 * @param timeSpan amount of time represented in seconds
	 */

	public void setSampling(float period, int channels, int timeSpan) {
		this.period = period;
		this.channels = channels;
		// divisions is the number of groups across the window. A 60-second span with 2 channels
		// and period 500 gives 60000 / 1000 = 60, so samples holds 120 values.
		this.divisions = (int)(timeSpan * 1000/(this.channels * period));
		WaveFormView.timeSpan = (double) timeSpan;
		samples = new Double[divisions * this.channels];
		clear();
	}

	/**
	 * current colours the points of the ongoing pass; previous colours those still left from the
	 * last pass.
	 */
	public void setColors(int current, int previous) {
		lineColor = current;
		previousColor = previous;

	}

	public boolean isInit() {
		return ready;
	}

	public void renderFrame() {

		if (!initialized) {
			Log.v(TAG, "Initializing the draw routine. Data array has size " + channels + " and peroid is " + period);
			// The scale is fixed here from the bounds set by setRange; later it changes only when
			// dynamic range recomputes it at a wrap.
			scale = range / (maxValue - minValue);
			updateTimeLabels();
			updateValueLabels();
			initialized = true;
		}
		pushData();
	}


	public int getCurrentHeight() {
		return this.currentHeight;
	}

	public int getCurrentWidth() {

		return this.currentWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		synchronized (writeIndex) {
			float bottom = currentHeight - 30;
			// Skips drawing when the bounds coincide or range is zero, where the y scaling has no
			// finite value.
			if (maxValue == minValue || range == 0) {
				return;
			}

			float height = bottom - 2 * padding;
			float width = currentWidth - 4 * padding;

			// Draw the title

			paint.setTextAlign(Align.CENTER);
			paint.setTextSize(textSize);
			paint.setStrokeWidth(0);
			paint.setColor(Color.LTGRAY);
			// Centres the title below the plot, two text sizes under the plot height.
			canvas.drawText(title, currentWidth / 2, height + 2 * textSize, paint);


			// Draw the time horizontal axis

			paint.setTextAlign(Align.RIGHT);
			// Six labels give five intervals across the width. Label 0 has its grid line but no
			// text, and the last label is right-aligned to stay inside the view.
			int timeDiv = timeLabels.length - 1;
			for (int i = 0; i < timeLabels.length; i++) {
				paint.setColor(Color.DKGRAY);
				float xTime = leftMargin + width / timeDiv * i;
				canvas.drawLine(xTime, bottom - padding, xTime, padding, paint);
				paint.setTextAlign(Paint.Align.CENTER);
				if (i == timeLabels.length - 1) {
					paint.setTextAlign(Align.RIGHT);
				}
				else if (i == 0) {
					paint.setTextAlign(Align.LEFT);
				}
				else if (i == 3) {
					paint.setTextAlign(Align.CENTER);
				}
				if (i > 0) {
					paint.setColor(Color.WHITE);
					canvas.drawText(timeLabels[i], xTime - textSize / 2, bottom - 4, paint);
				}
			}


			// Draw the value intervals

			paint.setTextAlign(Paint.Align.LEFT);

			// Three labels give horizontal grid lines at the top, middle and bottom of the plot.
			int valueDiv = valueLabels.length - 1;
			for (int j = 0; j < valueLabels.length; j++) {
				paint.setColor(Color.DKGRAY);
				float yValue = padding + height / valueDiv * j;
				canvas.drawLine(leftMargin, yValue, currentWidth, yValue, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(valueLabels[j],  0, yValue + textSize/2, paint);
			}

			paint.setColor(lineColor);

			float lastY, lastX;
			boolean drawPoints = false;

			// At more than 8 pixels per slot, each point also gets a dot and the line is drawn
			// thinner.
			if (pixelsPerSample > 8) {
				paint.setStrokeWidth(1);
				drawPoints = true;
			}
			else {
				paint.setStrokeWidth(2);
			}

            Log.v(TAG, "Drawing line graph new data");
						
			lastX = leftMargin;
			// Screen y is flipped: sample 0 lands on the bottom grid line and sample range at the
			// top padding.
			lastY = padding - (float)(height * samples[0] / range) + height;
			
			// Current pass: slots 0 to writeIndex - 1, joined in order.
			for (int i = 1; i < writeIndex; i++) {
				float x = (float)(i * pixelsPerSample + leftMargin);
				float y = padding - (float)(height * samples[i] / range) + height;
				canvas.drawLine(lastX, lastY, x, y, paint);
				if (drawPoints) {
					canvas.drawCircle(x, y, 3, paint);
				}

				lastX = x;
				lastY = y;
			}


            // Slots from writeIndex to the end still hold the previous pass and are drawn from
            // where the current pass stops; after a full pass this part is empty.
            if (writeIndex < samples.length) {
                Log.v(TAG, "Drawing line graph previous data");
                paint.setColor(previousColor);
                lastX = (float)(writeIndex * pixelsPerSample + leftMargin);
                lastY = padding - (float) (height * samples[writeIndex] / range) + height;
                for (int i = writeIndex + 1; i < samples.length; i++) {
                    float x = (float) (i * pixelsPerSample + leftMargin);
                    float y = padding - (float) (height * samples[i] / range) + height;
                    canvas.drawLine(lastX, lastY, x, y, paint);

                    if (drawPoints) {
                        canvas.drawCircle(x, y, 3, paint);
                    }

                    lastX = x;
                    lastY = y;
                }
            }
		}

		Log.v(TAG,  "---------------OnDraw Completed");
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size comes from the display rather than the measure specs, with the height capped at
		// 300.
		measureView();
		setMeasuredDimension(currentWidth, currentHeight);
		Log.v(TAG,  "---------------setMeasurements called with width " + currentWidth + " and height " + currentHeight);
	}


	// Public getter and setter methods

	public void setData(Double[] data) {
		this.data = data;
	}

	/**
	 * With dynamic range on, the bounds are recomputed from the whole buffer at each wrap.
	 */
	public void setDynamicMaxMin(boolean dynamicRange) {
		this.dynamicRange = dynamicRange;
	}

	public void setInit(boolean ready) {
		this.ready = ready;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
