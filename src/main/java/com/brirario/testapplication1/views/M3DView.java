/*
 * Shows a textured triangle mesh with OpenGL ES 1.x and spins it on its own until the user drags
 * or pinches. The touch listener and scale detector run on the UI thread and write angleX, angleY,
 * scaleFactor and autoRotate. MRenderer reads those fields on the GL thread for every frame. The
 * constructor copies the mesh arrays into direct buffers, and the bitmap is uploaded as a texture
 * whenever the surface is created or resized.
 */
package com.brirario.testapplication1.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class M3DView extends GLSurfaceView {

	private MRenderer mMyRenderer;

	/**
	 * Cleared while a finger is down so that the drag alone sets the angles, and set again when
	 * the finger lifts.
	 */
	boolean autoRotate = true;
	/**
	 * Angles in degrees, handed straight to glRotatef.
	 */
	float angleY = 23.23f;
	float angleX = 21.0f;
    /**
     * Multiplies the fixed 0.15 model scale in onDrawFrame, and onScale keeps it within 0.1 to
     * 1.0.
     */
    float scaleFactor = 0.5f;
    ScaleGestureDetector scaleDetector;

	/**
	 * May be null; onSurfaceCreated then replaces it with a generated placeholder.
	 */
	private Bitmap bitmap;

	public M3DView(Context context, float[] texCoords, float[] coords,
			short[] indexArray, Bitmap bitmap) {
		super(context);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales compound: starting at 0.5, a pinch factor of 1.4 gives 0.7, and a further
                // 1.6 gives 1.12, which the clamp below cuts to 1.0.
                scaleFactor *= detector.getScaleFactor();

                // don't let the object get too small or too large.
                scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 1.0f));
                return true;
            }
        });

		this.bitmap = bitmap;
		mMyRenderer = new MRenderer(texCoords, coords, indexArray);
		setRenderer(mMyRenderer);

		setOnTouchListener(new OnTouchListener() {

			int downTouchY;
			int downTouchX;
			float downAngleY;
			float downAngleX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

                // Every event reaches the scale detector first and then also goes through the drag
                // switch below.
                scaleDetector.onTouchEvent(event);

                int touchX = (int) event.getX();
				int touchY = (int) event.getY();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downAngleX = angleX;
					downAngleY = angleY;
					downTouchX = touchX;
					downTouchY = touchY;
					autoRotate = false;
					break;

				case MotionEvent.ACTION_UP:
					autoRotate = true;
					break;

				case MotionEvent.ACTION_MOVE:
					// Rotation is measured from the down point at one degree per pixel: down at
					// x=100 with angleY 30, then a move to x=160, gives angleY 90. Horizontal
					// travel turns the model about Y and vertical travel turns it about X.
					int dX = touchX - downTouchX;
					int dY = touchY - downTouchY;
					angleY = downAngleY + dX;
					angleX = downAngleX + dY;
					break;

				default:
					break;
				}
				return true;
			}
		});
	}

	private class MRenderer implements Renderer {

		private FloatBuffer mVertexBuffer;
		private FloatBuffer mTexBuffer;
		private ShortBuffer mIndexBuffer;
		private int mIndexCount = 3;
		private int mTextureID;

		public MRenderer(float[] texCoords, float[] coords, short[] indexArray) {

			// Four bytes per float and two per short, in native byte order as GL expects. Each put
			// leaves the buffer position at the end, which is why onDrawFrame rewinds it.
			ByteBuffer vbb = ByteBuffer.allocateDirect(coords.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			mVertexBuffer = vbb.asFloatBuffer();
			mVertexBuffer.put(coords);

			ByteBuffer ibb = ByteBuffer.allocateDirect(indexArray.length * 2);
			ibb.order(ByteOrder.nativeOrder());
			mIndexBuffer = ibb.asShortBuffer();
			mIndexBuffer.put(indexArray);

			ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			mTexBuffer = tbb.asFloatBuffer();
			mTexBuffer.put(texCoords);

			// Each triangle takes three indices, so 36 indices draw 12 triangles.
			mIndexCount = indexArray.length;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClearColor(0.525f, 0.811f, 0.980f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Moves the model 10 units back, between the frustum's near plane at 2 and far plane
			// at 120. The net scale ranges from 0.015 to 0.15, and the X rotation acts on the
			// vertices before the Y rotation.
			gl.glTranslatef(0, 0, -10);
			gl.glScalef(0.15f * scaleFactor, 0.15f * scaleFactor, 0.15f * scaleFactor);
			gl.glRotatef(angleY, 0, 1, 0);
			gl.glRotatef(angleX, 1, 0, 0);

			gl.glColor4f(0.7f, 0.7f, 0.7f, 1.0f);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glEnable(GL10.GL_DEPTH_TEST);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			/*
			 * Tell OpenGL which texture to use by suppling it's ID
			 */
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

			// GL reads the client arrays from their current position, so all three are reset to 0
			// before use.
			mVertexBuffer.position(0);
			mIndexBuffer.position(0);
			mTexBuffer.position(0);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
			gl.glShadeModel(GL10.GL_SMOOTH);

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);

			// Indices are unsigned shorts, so the mesh can address at most 65536 vertices.
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndexCount,
					GL10.GL_UNSIGNED_SHORT, mIndexBuffer);

			// The step is per frame, so the spin speed follows the frame rate: at 60 frames a
			// second, Y turns 60 degrees a second.
			if (autoRotate) {
				angleY += 1;
				angleX += 0.255f;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			// Keeps the projection matched to the view shape: a 1080 by 1920 surface gives a ratio
			// of 0.5625, so the frustum spans -0.5625 to 0.5625 across and -1 to 1 down.
			float ratio = (float) width / height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glFrustumf(-ratio, ratio, -1, 1, 2, 120);
			gl.glDisable(GL10.GL_DITHER);

			// Texture setup reruns after every size change. It frees the texture made the last time,
			// generates a new texture ID and uploads the bitmap again.
			onSurfaceCreated(gl, null);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glEnable(GL10.GL_TEXTURE_2D);

			int[] textures = new int[1];
			// The first time mTextureID is 0, which glDeleteTextures ignores.
			textures[0] = mTextureID;
			gl.glDeleteTextures(1, textures, 0);
			gl.glGenTextures(1, textures, 0);
			mTextureID = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureID);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
					GL11.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
					GL11.GL_CLAMP_TO_EDGE);

			// With GL_REPLACE the fragment colour comes from the texture alone.
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
					GL10.GL_REPLACE);

			// Without a texture, use a small placeholder with random red pixels
			if (bitmap == null) {
				// Once assigned here, the placeholder is reused on later calls rather than made
				// again. Repeated random picks can land on the same pixel, so up to 100 pixels
				// turn red.
				bitmap = Bitmap.createBitmap(20, 15, Bitmap.Config.RGB_565);
				Random rand = new Random();

				for (int i = 0; i < 100; i++)
					bitmap.setPixel(rand.nextInt(20), rand.nextInt(15),
							Color.RED);
			}
			// Uploads the bitmap as mip level 0 of the texture bound above.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		}
	}
}
