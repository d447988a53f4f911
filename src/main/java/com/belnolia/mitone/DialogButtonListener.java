package com.belnolia.mitone;

//定义接口   
public interface DialogButtonListener 
{   
	//事件处理方法public
	void dialogHandle(int focusButton, int key);
}
