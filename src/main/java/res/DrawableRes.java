package res;

import org.cocos2dx.javascript.R;

public class DrawableRes {
    public static final int notificationSmallIcon = R.drawable.ic_notification;
    public static final int notificationLargeIcon = R.drawable.ic_notification_large;
}
