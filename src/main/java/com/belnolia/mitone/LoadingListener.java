package com.belnolia.mitone;

//定义接口   
public interface LoadingListener 
{   
	//事件处理方法public
	void loadingHandle();
}
