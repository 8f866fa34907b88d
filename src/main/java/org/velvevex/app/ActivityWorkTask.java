/*
 * Runs one of five static background calls on CallActivity, ChatActivity, HomeActivity or
 * SettingsActivity, chosen by kind, and returns that call's result from run. The stored context
 * and argument are cast to the types the chosen call takes.
 */
package org.velvevex.app;

import android.content.Context;
import android.widget.EditText;

/**
 * Background work for several activities; kind selects the call.
 */
public final class ActivityWorkTask implements Async.Work {

        public final Context context;
        /**
         * Its type depends on kind: a String for 0 and for any kind outside 0 to 3, an EditText
         * for 1, a MessageAdapter.Msg for 2 and a char array for 3.
         */
        public final Object argument;
        public final int kind;

        public ActivityWorkTask(Context context, Object argument, int kind) {
            this.kind = kind;
            this.context = context;
            this.argument = argument;
        }

        @Override
        public Object run() throws Exception {
            switch (this.kind) {
                case 0: {
                    return CallActivity.decryptMessage((CallActivity) this.context, (String) this.argument);
                }
                case 1: {
                    return CallActivity.unlockIdentity(this.context, (EditText) this.argument);
                }
                case 2: {
                    return ChatActivity.requestUnsend((ChatActivity) this.context, (MessageAdapter.Msg) this.argument);
                }
                case 3: {
                    return HomeActivity.unlockIdentity(this.context, (char[]) this.argument);
                }
            }
            // Any kind other than 0 to 3 reaches this line, so context must then be a
            // SettingsActivity or the cast throws ClassCastException.
            return SettingsActivity.requestUnblock((SettingsActivity) this.context, (String) this.argument);
        }
    }
