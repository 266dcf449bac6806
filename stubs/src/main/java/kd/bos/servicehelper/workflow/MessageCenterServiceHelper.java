// Stand-in for the host platform's MessageCenterServiceHelper: a sent message is kept as a stored
// wf_msg_message object (title, content, tag, users, entity, bizdataid, url); returns its id.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Store;

public class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    public static long sendMessage(MessageInfo message) {
        DynamicObject msg = Store.newObject("wf_msg_message");
        msg.set("title", message.getTitle());
        msg.set("content", message.getContent());
        msg.set("tag", message.getTag());
        msg.set("userids", String.valueOf(message.getUserIds()));
        msg.set("entitynumber", message.getEntityNumber());
        msg.set("bizdataid", message.getBizDataId());
        msg.set("url", message.getContentUrl());
        return (Long) Store.save(msg)[0];
    }
}
