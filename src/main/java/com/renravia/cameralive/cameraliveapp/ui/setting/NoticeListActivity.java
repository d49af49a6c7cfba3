/*
 * Lists the notices cached under cache.notice.list, sorted by descending notice ID. Each row is a
 * bold, escaped title above its content rendered as HTML.
 */
package com.renravia.cameralive.cameraliveapp.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.service.model.server.NoticeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The notices cached at login, newest first, each title with its HTML content.
 */
public class NoticeListActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);

        List<NoticeEntity> notices = (List<NoticeEntity>) UIEventManager.sharedInstance().get("cache.notice.list");
        List<CharSequence> items = new ArrayList<CharSequence>();
        // With nothing cached, the adapter gets an empty list and the screen shows no rows.
        if (notices != null) {
            // The sort works on a new list, so the cached list keeps its order.
            notices = new ArrayList<NoticeEntity>(notices);
            Collections.sort(notices, new Comparator<NoticeEntity>() {
                @Override
                public int compare(NoticeEntity lhs, NoticeEntity rhs) {
                    // The arguments are reversed to give descending order: IDs 3, 7 and 5 come out
                    // as 7, 5, 3.
                    return Long.compare(rhs.getNoticeID(), lhs.getNoticeID());
                }
            });
            // Only the title is escaped; the content is passed as HTML so its markup is rendered.
            for (NoticeEntity notice : notices)
                items.add(Html.fromHtml("<b>" + Html.escapeHtml(notice.getTitle()) + "</b><br/>" + notice.getContent()));
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(
                new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, items));
    }
}
