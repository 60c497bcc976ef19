/*
 * Plain holder for one error: the code, message and optional subcode are set once by the
 * three-argument constructor, and a view can be attached later. The no-argument constructor leaves
 * every field null.
 */
package com.cylara.mobiaudit;

import android.view.View;

public class ErrorItem {
    private Integer errorCode;
    private Integer subCode;
    private String message;
    private View view;

    public ErrorItem(){}
    public ErrorItem(Integer errorCode_, String message_, Integer subCode_){
        errorCode=errorCode_;
        message=message_;
        subCode = subCode_;
    }

    public Integer getSubCode(){
        return subCode;
    }

    public void setView(View view_){
        view=view_;
    }
    public Integer getErrorCode(){
        return errorCode;
    }

    public String getMessage(){
        return message;
    }

    /**
     * Also true for items made with the no-argument constructor.
     */
    public boolean isSubCodeMissing(){
        return getSubCode() == null;
    }

    public View getView(){
        return view;
    }
}
