/*
 * Static helpers for a SOAP client: one checks the active network for carrier proxy settings, the
 * other builds the ksoap2 HTTP transport for an endpoint.
 */
package com.lanratra.ibraceletplus.rtco;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.lanratra.ibraceletplus.rtco.utils.NetType;

import org.ksoap2.transport.HttpTransportSE;

/**
 * 获得天气信息的辅助类
 */
public class WeatherHelper {
     /**
     * 获得当前的网络类型(移动网络或者wifi).
     */
     public static NetType getNetType(Context context) {
          // Stays null when there is no connectivity manager, no active network, a non-mobile
          // network, or a mobile network with no default proxy host. A NetType marked as WAP is
          // built only for a mobile network that has a proxy host.
          NetType netType = null;
          ConnectivityManager connectivityManager = null;           
          connectivityManager =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivityManager != null) {
              NetworkInfo info = connectivityManager.getActiveNetworkInfo();//获取网络状态实例
              if (info !=null){
                   //判断网络状态
                   String typeName = info.getTypeName();
                   if(!typeName.equalsIgnoreCase("WIFI")&& typeName.equalsIgnoreCase("MOBILE")){
                        //获得当前的代理设置,以确定是WAP网络还是NET网络
                        String proxyHost = Proxy.getDefaultHost();
                        if(proxyHost!=null && !proxyHost.equals("")){                              
                             //获得端口号
                             netType = new NetType();
                             netType.setProxy(proxyHost);
                             netType.setPort(Proxy.getDefaultPort());
                             netType.setWap(true);
                        }
                   }
              }
          }
          return netType;
     }

     /**
     * 创建SOAP的HTTP传输对象(两种网络类型使用相同的方式).
     */
     public static HttpTransportSE getHttpTransportSE(String endPoint, String netType) {
          // netType is read before anything else, so passing null throws NullPointerException; the
          // transport is built from endPoint alone, with no proxy.
          HttpTransportSE ht = null;
          
          if(!netType.equalsIgnoreCase("wifi")){
               ht = new HttpTransportSE(endPoint);               
          }else{//如果是WIFI的话
               ht = new HttpTransportSE(endPoint);
          }
          return ht;
     }
}
