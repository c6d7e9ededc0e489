/*
 * Hosts a native runtime in a NativeActivity and bridges it to Android. Input, window and
 * lifecycle events are forwarded to static native methods, and native code calls back into public
 * methods for crash reports, HTTP fetches, text input, external actions and the first-frame
 * notice. Window insets and global layouts feed publishInputGeometry, and touches and keys go
 * through routeTouch and routeKeyDown. A hidden one-pixel NativeTextInputView turns soft-keyboard
 * edits into commit, composing and key calls. Surface refreshes are debounced through
 * surfaceRefreshSequence so that only the newest request reaches nativeRefreshSurface, and onPause
 * bumps the sequence to cancel any that are queued.
 */
package org.dalsatra.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public final class ClientNativeActivity extends NativeActivity {
	/**
	 * Full-screen, non-focusable dialog shown over the activity in production builds until the
	 * first frame is presented; null otherwise and after dismissal.
	 */
	private Dialog startupWindow;
	private NativeStartupCover startupCover;
	/**
	 * Last keyboard bottom inset published, used to detect the keyboard closing as a change from
	 * above zero to zero.
	 */
	private int previousKeyboardHeight;
	private NativeTextInputView textInputView;
	/**
	 * True between onResume and onPause; it gates haptics and text-input activation and is passed
	 * along with stall reports.
	 */
	private boolean applicationActive;
	/**
	 * Incremented by every refresh request and by onPause; a queued refresh runs only if the value
	 * it captured still matches.
	 */
	private int surfaceRefreshSequence;
	/**
	 * Collects reset requests until a queued refresh runs and consumes them, so a reset asked for
	 * by a superseded request is not lost.
	 */
	private boolean forceSurfaceRefreshPending;

	/**
	 * The crash-report methods below only forward to CrashReports, with this activity as the
	 * context.
	 */
	public int crashReportsPending() {
		return CrashReports.pendingCount(this);
	}

	public boolean crashReportsAutoSend() {
		return CrashReports.autoSend(this);
	}

	public void setCrashReportsAutoSend(boolean enabled) {
		CrashReports.setAutoSend(this, enabled);
	}

	public void sendCrashReports() {
		CrashReports.sendInBackground(this);
	}

	public void discardCrashReports() {
		CrashReports.discard(this);
	}

	public void recordCrashAbort(String reason, byte[] backtrace) {
		CrashReports.recordAbort(this, reason, backtrace);
	}

	/**
	 * Stall reports also carry whether the activity is currently resumed.
	 */
	public void recordCrashStall(byte[] backtrace, boolean protocolStall) {
		CrashReports.recordStall(
			this, backtrace, applicationActive, protocolStall);
	}

	public void clearCrashStall() {
		CrashReports.clearStall(this);
	}

	/** Performs client-host HTTP GET requests through Java networking. */
	public static byte[] secureHttpGet(
		String urlText, String userAgent, int connectMilliseconds,
		int readMilliseconds, int maximumBytes) {
		// Static, so no activity instance is needed; every limit is passed through unchanged.
		return SecureHttpClient.get(
			urlText, userAgent, connectMilliseconds, readMilliseconds,
			maximumBytes);
	}

	/** Forwards a radio stream state change to native code. */
	static void radioStateChanged(int state, int byteLength) {
		nativeRadioState(state, byteLength);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An unsupported distribution relaunches BootstrapActivity in a new task and kills this
		// process, returning before super.onCreate so the native runtime is never set up.
		if (DistributionRuntime.activeUnsupported(this)) {
			Intent restart = new Intent(this, BootstrapActivity.class);
			restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(restart);
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		// Distribution and crash-report setup run before super.onCreate, which starts the native
		// runtime.
		DistributionRuntime.prepare(this);
		CrashReports.onStart(this);
		super.onCreate(savedInstanceState);
		applyImmersiveFullscreen();
		applyPreferredDisplayMode();
		// The invisible 1x1 view exists only to take focus and give the IME an input connection.
		textInputView = new NativeTextInputView(this);
		addContentView(textInputView, new ViewGroup.LayoutParams(1, 1));
		// Production builds cover the native surface with a full-screen dialog holding the startup
		// cover; FLAG_NOT_FOCUSABLE leaves key and IME focus with the activity window.
		if (DistributionRuntime.isProduction(this)) {
			startupCover = new NativeStartupCover(this);
			startupWindow = new Dialog(
				this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
			startupWindow.setCancelable(false);
			startupWindow.setContentView(startupCover);
			startupWindow.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			startupWindow.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			startupWindow.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
			// With no window animation and no dimming, the cover appears at once over the
			// activity.
			startupWindow.getWindow().setWindowAnimations(0);
			startupWindow.getWindow().setDimAmount(0.0f);
			startupWindow.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			// Lets the cover draw into the cutout area, matching the activity window as set by
			// applyImmersiveFullscreen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				android.view.WindowManager.LayoutParams params =
					startupWindow.getWindow().getAttributes();
				params.layoutInDisplayCutoutMode =
					android.view.WindowManager.LayoutParams
						.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				startupWindow.getWindow().setAttributes(params);
			}
			// The layout is widened to MATCH_PARENT after show, so the cover spans the whole
			// screen rather than the dialog's default size.
			startupWindow.show();
			startupWindow.getWindow().setLayout(
				android.view.WindowManager.LayoutParams.MATCH_PARENT,
				android.view.WindowManager.LayoutParams.MATCH_PARENT);
		}
		final View decor = getWindow().getDecorView();
		// Both insets dispatches and global layouts republish geometry, so a change seen by either
		// path reaches native code.
		decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override public WindowInsets onApplyWindowInsets(
				View view, WindowInsets insets) {
				publishInputGeometry(insets);
				return insets;
			} });
		decor.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					publishInputGeometry(decor.getRootWindowInsets());
				} });
		// Forces an initial insets pass, then queues a surface refresh with reset set.
		decor.requestApplyInsets();
		scheduleNativeSurfaceRefresh(true);
	}

	/** Returns the external asset root. */
	public String getDownloadedContentRoot() {
		return DistributionRuntime.assets();
	}

	/** Called by native code once the first frame is presented; fades out the startup cover. */
	public void notifyRuntimePresented() {
		// Runs on the caller's thread; only the fade is moved to the UI thread.
		DistributionRuntime.presented(this);
		runOnUiThread(new Runnable() {
			@Override public void run() {
				// Non-production builds never create a cover, and a call made after the fade has
				// ended finds it null.
				if (startupCover == null)
					return;
				final NativeStartupCover cover = startupCover;
				// The fade lasts 240 ms. The end action dismisses the window and clears
				// startupCover only if it still refers to this same cover.
				cover.animate().alpha(0.0f).setDuration(240).withEndAction(
					new Runnable() {
						@Override public void run() {
							if (startupWindow != null) {
								startupWindow.dismiss();
								startupWindow = null;
							}
							if (startupCover == cover)
								startupCover = null;
						} }).start();
			} });
	}

	@Override
	protected void onDestroy() {
		// Dismisses a cover that is still up and stops the radio, then kills the process after
		// super.onDestroy so the next launch starts in a fresh process.
		if (startupWindow != null) {
			startupWindow.dismiss();
			startupWindow = null;
			startupCover = null;
		}
		RadioPlayer.stop();
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void applyPreferredDisplayMode() {
		// Only the default value of 60 acts; any other display_fps extra leaves the display mode
		// untouched. The first supported mode with the current physical resolution and a refresh
		// rate within 0.01 of 60 is requested. For example, on a panel offering 60 and 120 Hz at
		// the same size, the 60 Hz mode id is chosen. If no mode matches, nothing changes.
		int preferredFps = getIntent().getIntExtra("display_fps", 60);
		if (preferredFps != 60)
			return;
		Display display = getWindowManager().getDefaultDisplay();
		Display.Mode current = display.getMode();
		for (Display.Mode mode : display.getSupportedModes())
			if (mode.getPhysicalWidth() == current.getPhysicalWidth()
				&& mode.getPhysicalHeight() == current.getPhysicalHeight()
				&& Math.abs(mode.getRefreshRate() - 60.0f) < 0.01f) {
				WindowManager.LayoutParams params =
					getWindow().getAttributes();
				params.preferredDisplayModeId = mode.getModeId();
				params.preferredRefreshRate = 60.0f;
				getWindow().setAttributes(params);
				return;
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resuming reactivates radio handling, reapplies fullscreen and queues a surface refresh
		// with reset set.
		applicationActive = true;
		RadioPlayer.onHostResume();
		applyImmersiveFullscreen();
		scheduleNativeSurfaceRefresh(true);
	}

	@Override
	protected void onPause() {
		applicationActive = false;
		RadioPlayer.onHostPause();
		// Bumping the sequence invalidates any queued refresh, so none reaches native code while
		// paused. Text input is closed and stays closed until native code asks again after resume,
		// since setNativeTextInputActive requires applicationActive.
		++surfaceRefreshSequence;
		if (textInputView != null)
			textInputView.setTextInputActive(false);
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed in both directions, so the activity never finishes on it; native code
		// gets one key-down when the key is released, unless the press was canceled.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP
				&& !event.isCanceled())
				nativeKeyDown(KeyEvent.KEYCODE_BACK);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus reapplies fullscreen and queues a refresh without reset; a reset that is
		// already pending stays pending.
		if (hasFocus) {
			applyImmersiveFullscreen();
			scheduleNativeSurfaceRefresh(false);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// On Android 11 and later the surface declares a fixed-source 60 fps rate, matching the 60
		// Hz display mode chosen at creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			holder.getSurface().setFrameRate(
				60.0f,
				android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
	}

	/**
	 * Called from creation, resume, focus gain, every surface refresh and the closing of text
	 * input, so it must stay idempotent. It keeps the screen on, hides both system bars and lays
	 * the window into the cutout.
	 */
	private void applyImmersiveFullscreen() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
		window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.layoutInDisplayCutoutMode =
				WindowManager.LayoutParams
					.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			window.setAttributes(params);
		}
		// Android 11 and later use WindowInsetsController with swipe-to-reveal transient bars;
		// older versions set the sticky immersive visibility flags instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.setDecorFitsSystemWindows(false);
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.statusBars()
					| WindowInsets.Type.navigationBars());
				controller.setSystemBarsBehavior(
					WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			}
		} else {
			window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Queues a native surface refresh two animation frames later, once the
	 * decor view has a size. Only the most recent request is carried out.
	 */
	private void scheduleNativeSurfaceRefresh(boolean reset) {
		// Resets are OR-ed in, never overwritten. Trace: a request with reset true takes sequence
		// 5, then one with false takes 6 before either runs. The first callback sees 5 != 6 and
		// returns, while the second passes and still calls nativeRefreshSurface(true).
		forceSurfaceRefreshPending |= reset;
		final int refreshSequence = ++surfaceRefreshSequence;
		final View decorView = getWindow().getDecorView();
		decorView.postOnAnimation(new Runnable() {
			@Override public void run() {
				// The nested post waits for a second animation frame. The run is skipped if
				// another request or onPause moved the sequence, or if the decor view is still
				// unsized; in that case the pending reset is kept for a later request.
				decorView.postOnAnimation(new Runnable() {
					@Override public void run() {
						if (refreshSequence != surfaceRefreshSequence
							|| decorView.getWidth() <= 0
							|| decorView.getHeight() <= 0)
							return;
						applyImmersiveFullscreen();
						boolean reset = forceSurfaceRefreshPending;
						forceSurfaceRefreshPending = false;
						nativeRefreshSurface(reset);
					} });
			} });
	}

	public void setNativeTextInputOptions(final int action, final boolean secret) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (textInputView == null)
					return;
				// Native action 1 maps to Next, 2 to Done and any other value to no action.
				// Restarting the input makes an open keyboard pick up the new options.
				textInputView.editorAction =
					action == 1
					? EditorInfo.IME_ACTION_NEXT
					: action == 2
						? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NONE;
				textInputView.secret = secret;
				if (textInputView.textInputActive)
					textInputView.inputMethodManager.restartInput(textInputView);
			} });
	}

	/**
	 * Actions 0-4: restart, open link, haptic feedback (2, 3), vote page.
	 * Actions 5-8: radio play, stop, volume, play in background.
	 */
	public boolean requestNativeApplicationAction(final int action, final String value) {
		// Rejects codes outside 0 to 8 and calls made while finishing. Otherwise it returns true
		// as soon as the work is posted, before that work runs.
		if (isFinishing() || action < 0 || action > 8)
			return false;
		// Radio actions run on the UI thread; for action 8, only the exact string "1" enables
		// background play.
		if (action >= 5) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					if (action == 5) {
						RadioPlayer.play(value);
					} else if (action == 6) {
						RadioPlayer.stop();
					} else if (action == 7) {
						float volume = 1.0f;
						try {
							volume = Float.parseFloat(value);
						} catch (NumberFormatException e) {
							// Keep full volume on unparsable input.
						}
						RadioPlayer.setVolume(volume);
					} else {
						RadioPlayer.setPlayInBackground("1".equals(value));
					}
				} });
			return true;
		}
		// Only actions 1 and 4 parse value. A link (1) must use http or https in any letter case,
		// and a vote page (4) must pass VoteWebActivity.allowed. Both checks run on the calling
		// thread, so the return value reflects them.
		final Uri uri = action == 1 || action == 4 ? Uri.parse(value) : null;
		if (action == 1 && !"https".equalsIgnoreCase(uri.getScheme())
			&& !"http".equalsIgnoreCase(uri.getScheme()))
			return false;
		if (action == 4 && !VoteWebActivity.allowed(uri))
			return false;
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (isFinishing())
					return;
				// Restart copies this activity's launch intent, extras included, into a new
				// cleared task and hands it to RestartActivity. That activity starts the target
				// and ends its own process, while this process is killed right away.
				if (action == 0) {
					Intent target = new Intent(getIntent());
					target.setClass(ClientNativeActivity.this, ClientNativeActivity.class);
					target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Intent restart = new Intent(
						ClientNativeActivity.this, RestartActivity.class);
					restart.putExtra("restart_target", target);
					restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(restart);
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (action == 2 || action == 3) {
					// Haptics fire only while the activity is resumed and focused; action 2 is a
					// long press and action 3 a context click.
					if (applicationActive
						&& getWindow().getDecorView().hasWindowFocus())
						getWindow().getDecorView().performHapticFeedback(
							action == 2
								? HapticFeedbackConstants.LONG_PRESS
								: HapticFeedbackConstants.CONTEXT_CLICK);
				} else if (action == 4) {
					Intent vote = new Intent(
						ClientNativeActivity.this, VoteWebActivity.class);
					vote.setData(uri);
					startActivity(vote);
				} else {
					// Action 1 opens the link in an external viewer; a missing handler is logged
					// instead of thrown.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} catch (ActivityNotFoundException e) {
						Log.e("Client2.NativeHost",
							"No browser can handle the login media link");
					}
				}
			} });
		return true;
	}

	/**
	 * Invisible focusable view that serves as the IME target. It keeps an Editable for the IME's
	 * own bookkeeping, but forwards commits, compositions, deletions and editor actions to native
	 * code as they happen.
	 */
	private final class NativeTextInputView extends View {
		private final InputMethodManager inputMethodManager;
		private final Editable editable = new SpannableStringBuilder();
		/**
		 * Whether native code currently wants text input; checked before restarting input or
		 * showing the keyboard.
		 */
		private boolean textInputActive;
		private boolean secret;
		private int editorAction = EditorInfo.IME_ACTION_NONE;
		/**
		 * Incremented on every activation, so a delayed showSoftInput left over from an older
		 * activation is dropped.
		 */
		private int textInputGeneration;
		/**
		 * Text of the current IME composition; it is committed to native code if the composition
		 * is finished or input closes without a commit.
		 */
		private String composingText = "";

		NativeTextInputView(Context context) {
			super(context);
			inputMethodManager = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setAlpha(0.0f);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// Both variations are password types, with NO_SUGGESTIONS added; secret only decides
			// whether characters are masked.
			int inputClass = secret
				? InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT
				| inputClass
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			// Disables the extract UI and the full-screen IME; the cursor starts at the end of the
			// buffer.
			outAttrs.imeOptions = editorAction
				| EditorInfo.IME_FLAG_NO_EXTRACT_UI
				| EditorInfo.IME_FLAG_NO_FULLSCREEN;
			outAttrs.initialSelStart = editable.length();
			outAttrs.initialSelEnd = editable.length();
			// The true argument makes this a full editor whose edits also land in editable. Each
			// override tells native code first, then lets the base class update the buffer.
			return new BaseInputConnection(this, true) {
				@Override public Editable getEditable() { return editable; }

				@Override public boolean commitText(CharSequence text,
													int newCursorPosition) {
					// A commit ends any composition: non-empty text goes to native code, and then
					// native code is told the composition is empty.
					String committed = text != null ? text.toString() : "";
					if (!committed.isEmpty())
						nativeCommitText(committed);
					composingText = "";
					nativeSetComposingText("", 0, 0);
					return super.commitText(text, newCursorPosition);
				}

				@Override public boolean setComposingText(CharSequence text,
														  int newCursorPosition) {
					String composition = text != null ? text.toString() : "";
					composingText = composition;
					// The cursor is the composition length in code points, not UTF-16 units; for
					// example, "a😀" is 3 chars but sends 2.
					nativeSetComposingText(
						composition,
						composition.codePointCount(0, composition.length()),
						0);
					return super.setComposingText(text, newCursorPosition);
				}

				@Override public boolean finishComposingText() {
					// A finished composition counts as typed text, so it is committed before
					// native code clears its composition.
					commitPendingComposition();
					nativeSetComposingText("", 0, 0);
					return super.finishComposingText();
				}

				@Override public boolean deleteSurroundingText(int beforeLength,
															   int afterLength) {
					// Deletions become repeated key presses: deleting 2 before and 1 after the
					// cursor sends DEL twice and FORWARD_DEL once.
					for (int index = 0; index < beforeLength; ++index)
						nativeKeyDown(KeyEvent.KEYCODE_DEL);
					for (int index = 0; index < afterLength; ++index)
						nativeKeyDown(KeyEvent.KEYCODE_FORWARD_DEL);
					return super.deleteSurroundingText(beforeLength, afterLength);
				}

				@Override public boolean sendKeyEvent(KeyEvent event) {
					// Only key-down events that routeKeyDown recognizes are consumed; key-ups are
					// reported as unhandled.
					return event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& routeKeyDown(event);
				}

				@Override public boolean performEditorAction(int action) {
					// Any editor action, whatever its code, becomes Enter after the composition is
					// flushed.
					commitPendingComposition();
					composingText = "";
					nativeSetComposingText("", 0, 0);
					nativeKeyDown(KeyEvent.KEYCODE_ENTER);
					return true;
				}
			};
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Hardware keys reaching the focused view use the same routing; unrecognized keys fall
			// back to the default handling.
			return routeKeyDown(event) || super.onKeyDown(keyCode, event);
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount,
										  KeyEvent event) {
			// Multi-character key events carry their text in getCharacters, which is committed
			// whole; events without text go to the default handler.
			CharSequence characters = event != null
				? event.getCharacters() : null;
			if (characters == null || characters.length() == 0)
				return super.onKeyMultiple(keyCode, repeatCount, event);
			nativeCommitText(characters.toString());
			return true;
		}

		private boolean routeKeyDown(KeyEvent event) {
			if (event == null)
				return false;
			// getUnicodeChar is 0 for non-printing keys, a control character for Enter and Tab, and
			// has its sign bit set for dead accents, so all of these fall through to the key-code table.
			int codePoint = event.getUnicodeChar();
			// Printable characters become committed text, so Shift+a sends "A" and no key code.
			if (codePoint > 0 && Character.isValidCodePoint(codePoint)
					&& !Character.isISOControl(codePoint)) {
				nativeCommitText(new String(Character.toChars(codePoint)));
				return true;
			}
			// Only these editing and navigation keys are forwarded by key code; any other key
			// returns false.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_FORWARD_DEL:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_TAB:
				nativeKeyDown(event.getKeyCode());
				return true;
			default:
				return false;
			}
		}

		private void commitPendingComposition() {
			if (!composingText.isEmpty()) {
				nativeCommitText(composingText);
				composingText = "";
			}
		}

		/**
		 * Deactivating an inactive view does nothing, while activating always restarts input, even
		 * if input is already active.
		 */
		void setTextInputActive(boolean active) {
			if (!active && !textInputActive)
				return;
			textInputActive = active;
			final int generation = ++textInputGeneration;
			if (active) {
				// Focus and the input restart happen now. Showing the keyboard waits one post and
				// is dropped if input was toggled again or focus was lost in the meantime.
				requestFocus();
				inputMethodManager.restartInput(this);
				post(new Runnable() {
					@Override public void run() {
						if (textInputActive
								&& generation == textInputGeneration
								&& isAttachedToWindow()
								&& hasFocus())
							inputMethodManager.showSoftInput(
								NativeTextInputView.this, InputMethodManager.SHOW_IMPLICIT);
					} });
				return;
			}
			// Closing flushes the composition, hides the keyboard, drops focus, reapplies
			// fullscreen and queues a refresh without reset.
			commitPendingComposition();
			nativeSetComposingText("", 0, 0);
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			clearFocus();
			applyImmersiveFullscreen();
			scheduleNativeSurfaceRefresh(false);
		}
	}

	/**
	 * Activation is refused while the activity is paused, so requests made before onResume leave
	 * input closed.
	 */
	public void setNativeTextInputActive(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override public void run() {
				if (textInputView != null)
					textInputView.setTextInputActive(
						enabled && applicationActive);
			} });
	}

	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		if (event == null)
			return false;
		// Touches are consumed here and never reach views. Phases are 0 for down, 1 move, 2 up and
		// 3 cancel. Down and up report only the changing pointer, while move and cancel report
		// every pointer; other actions go to the default dispatch.
		int action = event.getActionMasked();
		int pointerIndex = event.getActionIndex();
		if (action == android.view.MotionEvent.ACTION_DOWN
			|| action == android.view.MotionEvent.ACTION_POINTER_DOWN) {
			routeTouch(0, event, pointerIndex);
			return true;
		}
		if (action == android.view.MotionEvent.ACTION_UP
			|| action == android.view.MotionEvent.ACTION_POINTER_UP) {
			routeTouch(2, event, pointerIndex);
			return true;
		}
		if (action == android.view.MotionEvent.ACTION_MOVE) {
			for (int index = 0; index < event.getPointerCount(); ++index)
				routeTouch(1, event, index);
			return true;
		}
		if (action == android.view.MotionEvent.ACTION_CANCEL) {
			for (int index = 0; index < event.getPointerCount(); ++index)
				routeTouch(3, event, index);
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The pointer id, not the index, identifies a finger across events, because indexes shift as
	 * pointers go down and up.
	 */
	private static void routeTouch(int phase, android.view.MotionEvent event,
								   int index) {
		nativeTouch(
			phase,
			event.getDeviceId(),
			event.getPointerId(index),
			event.getX(index),
			event.getY(index),
			event.getPressure(index));
	}

	private void publishInputGeometry(WindowInsets insets) {
		if (insets == null)
			return;
		int cutoutLeft;
		int cutoutTop;
		int cutoutRight;
		int cutoutBottom;
		int inputBottom;
		// On Android 11 and later, the safe area combines cutout and navigation-bar insets, and
		// the keyboard height comes from the IME inset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Insets safe = insets.getInsets(
				WindowInsets.Type.displayCutout()
					| WindowInsets.Type.navigationBars());
			cutoutLeft = safe.left;
			cutoutTop = safe.top;
			cutoutRight = safe.right;
			cutoutBottom = safe.bottom;
			inputBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
		} else {
			// Older versions report cutout insets only from Android 9 onward. They estimate the
			// keyboard as the decor height below the visible frame, treating anything up to a
			// quarter of that height as no keyboard. With a 2000 px decor, a visible bottom of
			// 1700 gives 300, which is at most 500 and becomes 0; a visible bottom of 1200 gives
			// 800.
			cutoutLeft = cutoutTop = cutoutRight = cutoutBottom = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
				&& insets.getDisplayCutout() != null) {
				cutoutLeft = insets.getDisplayCutout().getSafeInsetLeft();
				cutoutTop = insets.getDisplayCutout().getSafeInsetTop();
				cutoutRight = insets.getDisplayCutout().getSafeInsetRight();
				cutoutBottom = insets.getDisplayCutout().getSafeInsetBottom();
			}
			Rect visible = new Rect();
			View decorView = getWindow().getDecorView();
			decorView.getWindowVisibleDisplayFrame(visible);
			inputBottom = decorView.getHeight() - visible.bottom;
			if (inputBottom <= decorView.getHeight() / 4)
				inputBottom = 0;
		}
		// The keyboard can close without a key event.  Turn this transition
		// into the same command as KEYCODE_BACK.
		if (previousKeyboardHeight > 0 && inputBottom == 0
			&& textInputView != null && textInputView.textInputActive) {
			// Input is closed before the back key is sent, so a later deactivation request returns
			// at once.
			textInputView.setTextInputActive(false);
			nativeKeyDown(KeyEvent.KEYCODE_BACK);
		}
		// Stored after the check, so only the change from open to closed fires and repeated zero
		// readings do not.
		previousKeyboardHeight = inputBottom;
		nativeInputGeometry(cutoutLeft, cutoutTop, cutoutRight, cutoutBottom, inputBottom);
	}

	private static native void nativeCommitText(String text);
	/**
	 * The cursor is counted in code points; every call here passes selectionLength as 0.
	 */
	private static native void nativeSetComposingText(
		String text, int cursor, int selectionLength);
	private static native void nativeKeyDown(int keyCode);
	private static native void nativeTouch(int phase, int deviceId, int pointer,
									 float x, float y, float pressure);
	private static native void nativeInputGeometry(int cutoutLeft, int cutoutTop,
											 int cutoutRight, int cutoutBottom,
											 int inputBottom);
	private static native void nativeRadioState(int state, int byteLength);
	private static native void nativeRefreshSurface(boolean reset);

	/** Starts the intent passed in "restart_target" and ends its own process. */
	public static final class RestartActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A missing extra only finishes the activity; in either case the process is killed
			// after any target is started.
			Intent target = getIntent().getParcelableExtra("restart_target");
			if (target != null)
				startActivity(target);
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
