package res;

import org.cocos2dx.javascript.R;

public class StringRes {
    public static final int notificationChannelId = R.string.notification_channel_id;
    public static final int notificationChannelName = R.string.notification_channel_name;
}
