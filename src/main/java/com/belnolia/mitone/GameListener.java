/*
 * Callbacks for finishing the activity, receiving an int message and handling a key/value UART
 * control.
 */
package com.belnolia.mitone;

//定义接口   
public interface GameListener 
{   
    //事件处理方法public
    void FinishActivity();
    
    //cui msg(Test)
    public void cMsg2Java(int data);
    public void ControlUART(int key, int value);
}
