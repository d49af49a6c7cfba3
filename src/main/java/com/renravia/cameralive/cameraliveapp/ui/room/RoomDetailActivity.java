/*
 * Runs one room screen in two modes, chosen by whether roomID is set. Create mode shows only the
 * edit fields, while edit mode also loads the room and its comments. Every action is sent as a
 * ui.* event through UIEventManager without waiting. Replies return through onEvent, which moves
 * them to the UI thread and dispatches by name or prefix. The room, records and comments fields
 * are replaced on each reply and the two adapters read them directly. The receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;
import com.renravia.cameralive.service.model.server.LiveRoomCreateRequest;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussEntity;
import com.renravia.cameralive.service.model.server.LiveRoomDiscussListResponse;
import com.renravia.cameralive.service.model.server.LiveRoomGetResponse;
import com.renravia.cameralive.service.model.server.LiveRoomUpdateRequest;
import com.renravia.cameralive.service.model.server.LiveTaskEntity;
import com.renravia.cameralive.service.model.server.RecordUpdateRequest;
import com.renravia.cameralive.service.model.server.base.Const;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a room (no extras) or shows and edits the room of the extra "roomID": its settings, its
 * records, its picture, its encoder device and its comments.
 */
public class RoomDetailActivity extends Activity implements UIEventManager.IUIEventReceiver {
    /**
     * The two request codes chain results: the picked image returns under PICK_IMAGE and is handed
     * to the upload screen, whose result returns under POST_IMAGE.
     */
    static final int PICK_IMAGE = 1;
    static final int POST_IMAGE = 2;

    /**
     * Null in create mode; otherwise it is sent as the parameter of most events this screen
     * raises.
     */
    Long roomID;
    LiveRoomGetResponse room;
    /**
     * Swapped for the room's list by showRoom; RecordAdapter and moveRecord index into whatever
     * list the field holds at the time.
     */
    List<LiveTaskEntity> records = new ArrayList<LiveTaskEntity>();
    /**
     * Kept in the same order as commentAdapter's rows, so a long-clicked position finds its
     * comment here.
     */
    List<LiveRoomDiscussEntity> comments = new ArrayList<LiveRoomDiscussEntity>();

    EditText titleView;
    EditText descriptionView;
    CheckBox publicChk;
    CheckBox recordChk;
    CheckBox deviceSwitch;
    TextView deviceStatus;
    EditText commentEdit;
    BaseAdapter recordAdapter;
    ArrayAdapter<String> commentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // data.room.get is not among these names; loadRoom instead passes this activity as the
        // callback of its request.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"notify.myroom.create", "error.myroom.create",
                "notify.myroom.save", "error.myroom.save", "notify.room.delete", "error.room.delete", "notify.record.update",
                "notify.record.update_sort", "notify.record.delete", "data.devicelive.start", "data.devicelive.stop", "data.room.comment",
                "error.room.comment", "notify.room.comment.post", "notify.room.comment.delete"}, this);
        setContentView(R.layout.activity_room_detail);

        titleView = (EditText) findViewById(R.id.title);
        descriptionView = (EditText) findViewById(R.id.description);
        publicChk = (CheckBox) findViewById(R.id.check);
        recordChk = (CheckBox) findViewById(R.id.record_switch);
        deviceSwitch = (CheckBox) findViewById(R.id.devicelive_switch);
        deviceStatus = (TextView) findViewById(R.id.devicelive_status_txt);
        commentEdit = (EditText) findViewById(R.id.commentPostEdit);

        if (getIntent().hasExtra("roomID"))
            roomID = getIntent().getLongExtra("roomID", 0);
        // Create mode hides the room info and the delete button.
        findViewById(R.id.info_box).setVisibility(roomID == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.del_btn).setVisibility(roomID == null ? View.GONE : View.VISIBLE);

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(RoomDetailActivity.this).setTitle("删除").setMessage("确定删除该直播间？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete result returns as notify.room.delete carrying an
                                // Integer result code.
                                UIEventManager.sharedInstance().sendEventAsyn("ui.room.delete", roomID);
                            }
                        }).setNegativeButton("取消", null).create().show();
            }
        });
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        findViewById(R.id.modify_post_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // The chosen image comes back to onActivityResult under PICK_IMAGE.
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
        deviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state after the click picks start or stop; the waiting text stays
                // until a data.devicelive reply rewrites it.
                deviceStatus.setText("请稍候...");
                UIEventManager.sharedInstance().sendEventAsyn(deviceSwitch.isChecked() ? "ui.devicelive.start" : "ui.devicelive.stop", roomID);
            }
        });
        findViewById(R.id.post_comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = commentEdit.getText().toString().trim();
                // Blank or whitespace-only text sends nothing; the box is cleared only after a
                // successful post is reported.
                if (msg.isEmpty())
                    return;
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("roomID", roomID);
                map.put("msg", msg);
                UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.post", map);
            }
        });

        recordAdapter = new RecordAdapter();
        ((ListView) findViewById(R.id.listView)).setAdapter(recordAdapter);

        commentAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView commentList = (ListView) findViewById(R.id.listView1);
        commentList.setAdapter(commentAdapter);
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is captured before the dialog opens, so a later reload of comments cannot
                // change which comment is deleted.
                final Long discussID = comments.get(position).discussID;
                new AlertDialog.Builder(RoomDetailActivity.this).setTitle("删除").setMessage("确定删除该评论？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.delete", discussID);
                            }
                        }).setNegativeButton("取消", null).create().show();
                return true;
            }
        });

        // In create mode nothing is loaded from the server.
        if (roomID != null) {
            loadRoom();
            UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.list", roomID);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops replies from reaching a destroyed activity.
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    void loadRoom() {
        // This activity is passed as the callback, so the room reply comes back to its own
        // onEvent.
        UIEventManager.sharedInstance().sendEventAsynCallback("ui.room.get", roomID, this);
    }

    void save() {
        String title = titleView.getText().toString().trim();
        // A blank or whitespace-only title marks the field with an error and sends nothing.
        if (title.isEmpty()) {
            titleView.setError("请输入标题");
            return;
        }
        // Check boxes become ServerBoolean ordinals, so checked gives True.ordinal(); showRoom
        // compares against the same ordinal when loading.
        int isPublic = (publicChk.isChecked() ? Const.ServerBoolean.True : Const.ServerBoolean.False).ordinal();
        int isRecord = (recordChk.isChecked() ? Const.ServerBoolean.True : Const.ServerBoolean.False).ordinal();
        // roomID picks create or update; a success reply for either one closes the screen.
        if (roomID == null) {
            LiveRoomCreateRequest req = new LiveRoomCreateRequest();
            req.setRoomTitle(title);
            req.setRoomDescription(descriptionView.getText().toString());
            req.setIsPublic(isPublic);
            req.setIsRecord(isRecord);
            UIEventManager.sharedInstance().sendEventAsyn("ui.myroom.create", req);
        } else {
            LiveRoomUpdateRequest req = new LiveRoomUpdateRequest();
            req.setRoomID(roomID);
            req.setRoomTitle(title);
            req.setRoomDescription(descriptionView.getText().toString());
            req.setIsPublic(isPublic);
            req.setIsRecord(isRecord);
            UIEventManager.sharedInstance().sendEventAsyn("ui.myroom.save", req);
        }
    }

    void play() {
        Intent intent = new Intent(this, PlayerActivity.class);
        // Passed as a Long extra, which is null in create mode.
        intent.putExtra("roomID", roomID);
        startActivity(intent);
    }

    void renameRecord(final LiveTaskEntity record) {
        final EditText name = new EditText(this);
        name.setText(record.getRecordName());
        new AlertDialog.Builder(this).setTitle("重命名").setView(name)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RecordUpdateRequest req = new RecordUpdateRequest();
                        // The current sort is sent back unchanged, so renaming keeps the record's
                        // position.
                        req.setRecordID(record.getLiveID());
                        req.setRecordName(name.getText().toString());
                        req.setSort(record.getSort());
                        UIEventManager.sharedInstance().sendEventAsyn("ui.record.update", req);
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    /** Moves the record at position one place up (-1) or down (+1); every row gets its new place as its sort. */
    void moveRecord(int position, int step) {
        // Example: with records [A, B, C], position 2 and step -1 swap indexes 2 and 1 to give [A,
        // C, B], then send sorts A=0, C=1, B=2. Position 0 with step -1 gives other -1 and
        // returns.
        int other = position + step;
        if (other < 0 || other >= records.size())
            return;
        Collections.swap(records, position, other);
        // Every row is re-sent, not just the two swapped ones, so one move raises records.size()
        // requests, and each successful reply triggers a reload.
        for (int i = 0; i < records.size(); i++)
            sendSort(records.get(i), i);
    }

    void sendSort(LiveTaskEntity record, int sort) {
        RecordUpdateRequest req = new RecordUpdateRequest();
        // Only the id and sort are set; the name is left out of this request.
        req.setRecordID(record.getLiveID());
        req.setSort(sort);
        UIEventManager.sharedInstance().sendEventAsyn("ui.record.update_sort", req);
    }

    void showRoom() {
        titleView.setText(room.getRoomTitle());
        descriptionView.setText(room.getRoomDescription());
        publicChk.setChecked(room.getIsPublic() == Const.ServerBoolean.True.ordinal());
        recordChk.setChecked(room.getIsRecord() == Const.ServerBoolean.True.ordinal());
        // The device section is shown only when the encoder info has a non-empty device code.
        boolean hasDevice = room.getEncoderInfo() != null && room.getEncoderInfo().getDeviceCode() != null
                && !room.getEncoderInfo().getDeviceCode().isEmpty();
        findViewById(R.id.devicelive_box).setVisibility(hasDevice ? View.VISIBLE : View.GONE);
        // A missing list becomes an empty one, so the adapter and moveRecord can still call
        // size().
        records = room.getLives() == null ? new ArrayList<LiveTaskEntity>() : room.getLives();
        findViewById(R.id.noRecordTip).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        recordAdapter.notifyDataSetChanged();
    }

    void showComments(LiveRoomDiscussListResponse data) {
        comments = data.getLiveRoomDiscuss();
        // The adapter is rebuilt from scratch each time, with one row per comment showing name,
        // content and creation time.
        commentAdapter.clear();
        for (LiveRoomDiscussEntity c : comments)
            commentAdapter.add(c.getDiscussTeminalUserName() + ": " + c.getDiscussContent() + " (" + c.getCreateDatetime() + ")");
        findViewById(R.id.noCommentTip).setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is forwarded with roomID to UploadPostImageActivity, and a successful
        // upload reloads the room so the new picture shows. Cancelled or empty picks do nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Intent post = new Intent(this, UploadPostImageActivity.class);
            post.putExtra("roomID", roomID);
            post.setData(data.getData());
            startActivityForResult(post, POST_IMAGE);
        } else if (requestCode == POST_IMAGE && resultCode == RESULT_OK) {
            Toast.makeText(this, "封面已更新", Toast.LENGTH_SHORT).show();
            loadRoom();
        }
    }

    @Override
    public Boolean onEvent(UIEventManager manager, final String name, final Object param) {
        // Whatever thread delivers the event, handling is posted to the UI thread; true is
        // returned at once, before that handling runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onEventOnUiThread(name, param);
            }
        });
        return true;
    }

    void onEventOnUiThread(String name, Object param) {
        if (name.equals("data.room.get")) {
            // A null param leaves the shown room as it is.
            if (param != null) {
                room = (LiveRoomGetResponse) param;
                showRoom();
            }
        } else if (name.equals("notify.myroom.create") || name.equals("notify.myroom.save")) {
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            finish();
        } else if (name.equals("notify.room.delete")) {
            // param is an Integer result code, compared with the Succed ordinal.
            if ((Integer) param == Const.ServiceResult.Succed.ordinal())
                finish();
            else
                Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
        } else if (name.startsWith("notify.record.")) {
            // Every notify.record reply carries a Boolean; true reloads the room so the records
            // and their sort come from the server.
            if ((Boolean) param)
                loadRoom();
            else
                Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
        } else if (name.startsWith("data.devicelive.")) {
            // The result code indexes ServiceResult.values(), and a null param counts as failure;
            // the name's suffix picks the running or stopped text.
            Const.ServiceResult result = param == null ? null : Const.ServiceResult.values()[((com.renravia.cameralive.service.model.server.base.ResponseEntity) param).getResult()];
            deviceStatus.setText(result == Const.ServiceResult.Succed ? (name.endsWith(".start") ? "设备直播中" : "设备已停止") : "操作失败");
        } else if (name.equals("data.room.comment")) {
            showComments((LiveRoomDiscussListResponse) param);
        } else if (name.startsWith("notify.room.comment.")) {
            // Only a success clears the box and lists the comments again; a failure shows nothing.
            if ((Boolean) param) {
                commentEdit.setText("");
                UIEventManager.sharedInstance().sendEventAsyn("ui.room.comment.list", roomID);
            }
        } else if (name.startsWith("error.")) {
            Toast.makeText(this, param == null ? "未能连接服务器，请检查网络" : param.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Object onGet(UIEventManager manager, String getter) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager manager, String setter, Object value) {
        return null;
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows get fresh listeners on each bind, so the captured position and record
            // always match the row now shown.
            View item = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_record_list, parent, false);
            final LiveTaskEntity record = records.get(position);
            TextView title = (TextView) item.findViewById(R.id.recordTitle);
            // A null name shows as empty, followed by the begin time.
            title.setText((record.getRecordName() == null ? "" : record.getRecordName()) + " " + record.getBeginTime());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    renameRecord(record);
                }
            });
            item.findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveRecord(position, -1);
                }
            });
            item.findViewById(R.id.down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveRecord(position, 1);
                }
            });
            item.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion goes by the record's live id, and a successful reply reloads the
                    // room.
                    UIEventManager.sharedInstance().sendEventAsyn("ui.record.delete", record.getLiveID());
                }
            });
            return item;
        }
    }
}
