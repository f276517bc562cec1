/*
 * Shows a modal dialog that collects an agent name and an 11-digit mobile number, checks them, and
 * posts them with device details to a server script on a background thread. Worker threads never
 * touch views. Instead they send codes to the handler: 0 shows a progress spinner, 1 parses the
 * JSON reply into Keys and refreshes the main activity, and -1 reports a timeout. A second thread
 * sleeps ten seconds and raises the timeout unless the post thread has set PostLock by then. A
 * text watcher on the phone field rejects bad prefixes and trims input past 11 characters.
 */
package net.ralrovo.market;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Dlg_BindProxy extends Dialog implements View.OnClickListener {
	protected static final String TAG = "Dlg_BindProxy";
	private Context context;
	public ProgressDialog progressDialog = null;
	/**
	 * Created as a field, so it binds to the looper of the thread that builds the dialog, and
	 * handleMessage runs there where it may update views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			Bundle msgBundle = msg.getData();
			String PostResult = "";			
			switch(msg.what){
			// Sent by the watchdog thread when no successful reply arrived within ten seconds. The
			// alert's button only closes the alert itself and leaves the bind dialog open.
			case -1:
				Log.e(TAG, "读取数据超时");

				if (progressDialog != null) {
					progressDialog.dismiss();		
				}
				
				AlertDialog.Builder TimeOut = new AlertDialog.Builder(context);
				TimeOut.setIcon(R.drawable.icon32);
				TimeOut.setTitle("提示");
				TimeOut.setMessage("读取数据超时");
				TimeOut.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {								
						
					}
				});
				
				TimeOut.show();
				
				break;
			case 0:
				// This message is queued before either worker thread starts, so the spinner exists
				// before their messages are handled and later dismiss it.
				progressDialog = ProgressDialog.show(context,
						"与服务器通信中", "请稍后……", true);			
				break;
			case 1:
				if (progressDialog != null) {
					progressDialog.dismiss();		
				}
				//释放 ProgressDialog并显示提示框
				
				String JsonString = "";
				PostResult = msgBundle.getString("PostResult");		
				
				// A body that is not JSON, or lacks any of the four keys, lands in the catch. Keys
				// fields assigned before the failing key stay changed, and the break skips the
				// success alert.
				try {  
			    	JSONObject jsonObj = new JSONObject(PostResult);
			    	String ReturnCode = jsonObj.getString("ReturnCode");
					JsonString = jsonObj.getString("ReturnMesg");
					// The reply's eMoney is read as a double and narrowed to float.
					Keys.eMoney = (float)jsonObj.getDouble("eMoney");
					Keys.BindPhone = jsonObj.getString("BindPhone");
									
					Log.i(TAG, "GetAppConf返回" + "  " + "ReturnCode = " + ReturnCode + "," + "ReturnMesg = " + JsonString);
					Log.i(TAG, "eMoney = " + Keys.eMoney + "，BindPhone = " + Keys.BindPhone);
					
					// Needs MainActivity._instance to be non-null here, or the
					// NullPointerException is caught and reported as bad server data.
					MainActivity._instance.RefreshMoney();
							
			    }catch(Exception Json_Error){
			    	Log.e(TAG, "GetAppConf Error：" + Json_Error.toString());
			    	Json_Error.printStackTrace();			    	
			    	MsgDialog("提示", "服务器返回的数据有误，绑定未完成", 0);
			    	break;
			    }
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setIcon(R.drawable.icon32);
				dialog.setTitle("提示");
				dialog.setMessage(JsonString + "\n" + "绑定号码："+
						Keys.BindPhone + "\n" + "优惠券余额：" + Keys.eMoney);
				dialog.setPositiveButton("确定",						
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {								
								
								
								// Only this success alert closes the bind dialog.
								CloseDlg();							
								
							}
						});
				
				dialog.show();
				break;
			}			
			super.handleMessage(msg);			
		}	
	};

	private EditText Edit_ProxyName, Edit_PhoneNum;
	private Button BtnCancel, BtnSubmit;

	public Dlg_BindProxy(Context context,String sBindPhone) {
		super(context,R.style.dialog);
		this.context = context;	
		setContentView(R.layout.bind_proxy);		
		Log.i(TAG, "弹出窗口：" + sBindPhone);
		
	    Edit_ProxyName = findViewById(R.id.edit_proxy_name);//获取id
	    Edit_PhoneNum = findViewById(R.id.edit_phone);//获取id
	    Edit_PhoneNum.addTextChangedListener(mTextWatcher);
        BtnCancel = findViewById(R.id.btn_cancle);
        BtnSubmit = findViewById(R.id.btnSubmitBindBindPhone);
        BtnCancel.setOnClickListener(this);
        BtnSubmit.setOnClickListener(this);
        
        setCancelable(false); // 在点击对话框外时 和点击手机返回键的时候 不会自动消失对话框
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			dismiss();
			break;
		case R.id.btnSubmitBindBindPhone:
			Log.i(TAG, "提交绑定信息");
			//提交绑定信息给服务器
			Check_BindProxy();
			break;
		}
	}
	
	public void CloseDlg(){

		dismiss();
	}
	//消息弹出框，初始化
	public void MsgDialog(String sTitle,String sMesg,final int Close_Flag){
		// A Close_Flag of 1 makes the button also close the bind dialog. Every call in this class
		// passes 0, so validation and parse errors leave the dialog open.
		AlertDialog.Builder dialog0 = new AlertDialog.Builder(this.context);
		dialog0.setIcon(R.drawable.warning);
		dialog0.setTitle(sTitle);
		dialog0.setMessage(sMesg);
		dialog0.setPositiveButton("确定",						
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {	
						
						if(Close_Flag==1){
							CloseDlg();
						}
					}
				});
		
		dialog0.show();
		
	}

	public void Check_BindProxy() {
		String ProxyName = Edit_ProxyName.getText().toString().trim();
		String sPhone = Edit_PhoneNum.getText().toString().trim();
		
		// Both inputs are trimmed first, so a name made only of spaces counts as empty.
		if(ProxyName.equals("")){
			MsgDialog("提示","请输入代理商的：\n\n店名商号，或者手机微信QQ",0);
		}else if(sPhone.length()!=11||!(sPhone.startsWith("13") ||sPhone.startsWith("14")||sPhone.startsWith("15")||sPhone.startsWith("17") || sPhone.startsWith("18"))){
			MsgDialog("提示",sPhone+"请输入正确的手机号码",0);
		}else{
			Post_BindProxy(ProxyName,sPhone);			
		}		
	}
	
	/**
	 * Set only by the post thread after reading a 200 reply. It is volatile so the watchdog thread
	 * sees that write.
	 */
	public volatile boolean PostLock = false;
	
	public void Post_BindProxy(final String sProxyName,final String sPhone) {
		// Reset on each submission so an earlier success cannot suppress this attempt's timeout.
		PostLock = false;
		Message m = new Message();
		m.what = 0;
		handler.sendMessage(m);
		
		//网络无响应时的超时提示
		new Thread() { 
			public void run() {	
				try {   
					Log.i("Post BindProxy","HttpPost：" + "线程ID = " + Thread.currentThread().getId());
					// This wait is longer than the 6-second connect and read timeouts below. A
					// post that fails or returns a non-200 status never sets PostLock, so this
					// alert closes the spinner.
					Thread.sleep(10000);//给HttpPost线程10秒的时间   					 
					if(!PostLock){
						Message m = new Message();
						m.what = -1;								
						handler.sendMessage(m);
					}
				} catch (Exception e) {
					Log.i("Thread.sleep","false");
					e.printStackTrace();
					
				}

			}
		}.start();
		
		new Thread() {
			public void run() {
			    
			    String url = Keys.DataStore + "bind_proxy.php";
			    
				System.out.println("函数调用Post_BindProxy：" + url);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				
				params.add(new BasicNameValuePair("Option", "BindProxy"));				
				params.add(new BasicNameValuePair("ProxyName", sProxyName));	
				params.add(new BasicNameValuePair("BindPhone", sPhone));				
				// The device fields are read from MainActivity._instance on this background
				// thread.
				params.add(new BasicNameValuePair("PK_Version", MainActivity.getVersion(context)));
				params.add(new BasicNameValuePair("PK_Name", MainActivity._instance.PK_Name));
				params.add(new BasicNameValuePair("PK_Code", MainActivity._instance.PK_Code));
				params.add(new BasicNameValuePair("DeviceID", MainActivity._instance.DeviceID));	
				params.add(new BasicNameValuePair("WIFI", MainActivity._instance.WIFI_SSID));	
				params.add(new BasicNameValuePair("MobileName", MainActivity._instance.MobileName));
				params.add(new BasicNameValuePair("PixelsX", String.valueOf(MainActivity._instance.PixelsX)));
				params.add(new BasicNameValuePair("PixelsY", String.valueOf(MainActivity._instance.PixelsY)));
				for(int i=0;i<params.size();i++){
					Log.i(TAG, "Post参数：" + params.get(i));
				}				
				
				try {
					// The parameters are sent as a UTF-8 URL-encoded form body.
					HttpEntity httpentity = new UrlEncodedFormEntity(params,
							HTTP.UTF_8);
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(httpentity);					
					HttpClient httpclient = new DefaultHttpClient();
					//超时设置
					httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,6000);//连接6秒超时
					httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);//读取超时 Socket 6秒超时 						
					HttpResponse response = httpclient.execute(httppost);
					
					// Only a 200 reply is reported. Any other status or an IOException sends
					// nothing, leaving the watchdog's timeout to dismiss the spinner.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader br = new BufferedReader(isr);
						String aString = "";
						String PostResult = "";
						// readLine drops line breaks, so a multi-line reply is joined into one
						// string before JSON parsing.
						while ((aString = br.readLine()) != null) {
							PostResult = PostResult + aString;
						}
						is.close();
						br.close();
						Log.i("Post BindProxy","PostResult:" + PostResult);
						
						// Set before the result is sent, so a watchdog that wakes after this point
						// skips the timeout.
						PostLock = true;
						
						Message m = new Message();
						m.what = 1;
						Bundle PR = new Bundle();
						PR.putString("PostResult", PostResult);
						m.setData(PR);

						handler.sendMessage(m);
					}
				} catch (IOException e) {
					Log.e("Post BindProxy", "IOException 出错:" + e.getMessage());
					e.printStackTrace();
				}

			}
		}.start();

	}
	
	TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;  
		private int editEnd; 
		private CharSequence temp; 

		//这里监听返回的字符串内容
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {	
			temp = s; 
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			
		}

		@Override
		public void afterTextChanged(Editable s) {
	         // The selection is read after the edit, so editStart - 1 is the index of the
	         // character just typed.
	         editStart = Edit_PhoneNum
	           .getSelectionStart();
	         editEnd = Edit_PhoneNum.getSelectionEnd();
	         // At exactly two characters, a prefix other than 13, 14, 15, 17 or 18 removes the
	         // character just typed. For example, typing 1 then 2 deletes the 2 and shows a toast.
	         if(temp.length()==2){
	        	 String str = s.toString();
	        	 if(!(str.startsWith("13") ||str.startsWith("14")||str.startsWith("15")||str.startsWith("17") || str.startsWith("18"))){
		        	 Toast.makeText(context, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();  
		             s.delete(editStart - 1, editEnd);  
		             int tempSelection = editStart;  
		             // setText fires this watcher again with the shorter text and moves the
		             // cursor, so setSelection puts it back at the edit point.
		             Edit_PhoneNum.setText(s);  
		             Edit_PhoneNum.setSelection(tempSelection);  
	        	 }
	         }else if(temp.length() > 11){
	             s.delete(editStart - 1, editEnd);  
	             int tempSelection = editStart;  
	             Edit_PhoneNum.setText(s);  
	             Edit_PhoneNum.setSelection(tempSelection); 
	         }else if(temp.length() == 11){
	        	 
	        	 new Thread(){
					public void run(){
						Message m = new Message();
						m.what = 2;	
						handler.sendMessage(m);
					} 
				}.start();
				
			}
		}
		
	};
}
