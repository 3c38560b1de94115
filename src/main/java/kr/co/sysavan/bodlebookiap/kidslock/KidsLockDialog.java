/*
 * Full-screen translucent dialog that asks the user to tap three randomly chosen digits, in order,
 * on a ten-button keypad before it reports success. bindViews wires the close button and the
 * number buttons, whose tags hold their digit. generateCode then fills codes and shows the three
 * numerals and the question image for the current position. Each correct tap advances inputIndex;
 * a wrong one shakes the layout and starts over with a new code. Every dismiss, whether by close
 * button or unlock, calls the listener with the unlocked flag.
 */
package kr.co.sysavan.bodlebookiap.kidslock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.R;

public class KidsLockDialog extends Dialog {
  public interface DismissListener {
    void onResult(boolean result);
  }

  private static final String TAG = KidsLockDialog.class.getSimpleName();
  private static final int CODE_LENGTH = 3;
  private static final int NUMBER_COUNT = 10;

  /**
   * Target digits, each 0–9; inputIndex is the position the next tap must match.
   */
  private int[] codes = new int[CODE_LENGTH];
  private int inputIndex = 0;
  private ConstraintLayout layout;
  private DismissListener listener;
  /**
   * Set once the full code is entered; it blocks further taps and is the value dismiss reports.
   */
  private boolean unlocked = false;

  public KidsLockDialog(Context context, DismissListener listener) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    this.listener = listener;
  }

  /**
   * Disables all ten buttons so taps arriving before the dialog closes do nothing, then dismisses,
   * which reports true.
   */
  private void onUnlocked() {
    this.unlocked = true;
    for (int i = 0; i < NUMBER_COUNT; i++) {
      String id = String.format("number_%d", i);
      ImageButton btn = findViewById(getContext().getResources().getIdentifier(id, "id", getContext().getPackageName()));
      btn.setEnabled(false);
    }
    dismiss();
  }

  private void onNumberPressed(int number) {
    if (unlocked) {
      return;
    }
    // E.g. codes {4,7,1}: taps 4 and 7 move inputIndex to 2 and update the question image. Tapping
    // 1 then makes it 3, equal to CODE_LENGTH, and unlocks.
    if (codes[inputIndex] == number) {
      inputIndex++;
      if (inputIndex < CODE_LENGTH) {
        showQuestionImage();
      } else {
        onUnlocked();
      }
    } else {
      // A wrong digit at any position discards both the progress and the code.
      shakeLayout();
      inputIndex = 0;
      generateCode();
    }
  }

  private void bindViews() {
    layout = findViewById(R.id.kidslock_dialog);

    ImageButton closeBtn = findViewById(R.id.btn_close);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        KidsLockDialog.this.dismiss();
      }
    });

    // Button ids are looked up by the names number_0 to number_9, so the layout must define all
    // ten. The digit passed on comes from each button's tag, not its id.
    for (int i = 0; i < NUMBER_COUNT; i++) {
      String id = String.format("number_%d", i);
      ImageButton btn = findViewById(getContext().getResources().getIdentifier(id, "id", getContext().getPackageName()));
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String tag = v.getTag().toString();
          int number = Integer.parseInt(tag);
          onNumberPressed(number);
        }
      });
    }
    generateCode();
  }

  /**
   * Draws a fresh digit into codes[index] and shows its numeral drawable; any index from 2 up uses
   * the third slot.
   */
  private void showInputNumber(int index) {
    Random r = new Random();
    codes[index] = r.nextInt(NUMBER_COUNT);
    String imageName = String.format("kidslock_num_%d", codes[index]);
    int resIdx = getContext().getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());

    int viewId;
    switch (index) {
      case 0:
        viewId = R.id.input_number_1;
        break;
      case 1:
        viewId = R.id.input_number_2;
        break;
      default:
        viewId = R.id.input_number_3;
        break;
    }

    ImageView view = findViewById(viewId);
    view.setImageResource(resIdx);
  }

  /**
   * Called both on open and after each wrong tap; the caller resets inputIndex first, so the
   * question shown is the new code's first digit.
   */
  private void generateCode() {
    Random r = new Random();
    for (int i = 0; i < CODE_LENGTH; ++i) {
      codes[i] = r.nextInt(NUMBER_COUNT);
      showInputNumber(i);
    }
    showQuestionImage();
  }

  private void showQuestionImage() {
    // Shows the drawable named for the digit at inputIndex, so it must only be called while
    // inputIndex is below CODE_LENGTH.
    String qImage = String.format("kidslock_wordnum_%d", codes[inputIndex]);
    int resIdx = getContext().getResources().getIdentifier(qImage, "drawable", getContext().getPackageName());
    ImageView questionNum = findViewById(R.id.current_question_number);
    questionNum.setImageResource(resIdx);
  }

  private void shakeLayout() {
    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.kidslock_shake);
    layout.startAnimation(shake);
  }

  /**
   * Reports after closing. When the close button is used, unlocked is still false, so the listener
   * learns the check did not pass.
   */
  @Override
  public void dismiss() {
      super.dismiss();
      this.listener.onResult(this.unlocked);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.kidslock_dialog);
    bindViews();
  }
}
