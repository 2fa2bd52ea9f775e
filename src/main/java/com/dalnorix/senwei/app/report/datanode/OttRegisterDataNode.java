/*
 * Registration event other_ott carrying user id, name and source. The protected fields are still
 * picked up because addCustomField reads declared fields by reflection. Their keys are the
 * annotation names exactly as written.
 */
package com.dalnorix.senwei.app.report.datanode;

import com.dalnorix.senwei.app.report.FieldMapping;

public class OttRegisterDataNode extends BaseDataNode{
    public OttRegisterDataNode(String userId, String userName, String userFrom) {
        super("register", "other_ott");
        this.userId = userId;
        this.userName = userName;
        this.userFrom = userFrom;
    }

    @FieldMapping(name = "user_id")
    protected String userId;
    @FieldMapping(name = "user_name")
    protected String userName;
    @FieldMapping(name = "user_ source")
    protected String userFrom;

}
