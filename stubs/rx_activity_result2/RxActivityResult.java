// Stand-in for the RxActivityResult library (rx_activity_result2), which no registry here serves.
// A headless fragment starts the intent for result and hands the answer to the Observable.
package rx_activity_result2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public final class RxActivityResult {

    public static Builder on(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder {

        private final Activity activity;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Observable<Result> startIntent(Intent intent) {
            ResultFragment fragment = new ResultFragment();
            fragment.intent = intent;
            activity.getFragmentManager().beginTransaction().add(fragment, null).commit();
            return fragment.subject;
        }
    }

    public static final class Result {

        private final int resultCode;
        private final Intent data;

        Result(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        public int resultCode() {
            return resultCode;
        }

        public Intent data() {
            return data;
        }
    }

    public static class ResultFragment extends Fragment {

        private final PublishSubject<Result> subject = PublishSubject.create();
        private Intent intent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            startActivityForResult(intent, 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commit();
            subject.onNext(new Result(resultCode, data));
            subject.onComplete();
        }
    }
}
