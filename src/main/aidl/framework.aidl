parcelable android.view.KeyEvent;
parcelable android.os.Bundle;
