/*
 * Wraps the imported HttpClient for form POSTs and GETs. requestHttp returns a status code and
 * leaves the body in webContext for getWebContext, and its overload retries it. requestHttpGet and
 * requestHttpPost parse the reply as JSON and return null on any failure.
 */
package com.belnolia.mitone;

import weibo4j.http.HttpClient;
import weibo4j.http.Response;
import weibo4j.model.PostParameter;
import weibo4j.model.WeiboException;
import org.json.JSONObject;

public class HttpPostRequest
{
	public HttpPostRequest()
	{
		
	}

	private String webContext;
	
    public String getWebContext()
    {
            return webContext;
    }

    public void setWebContext(String webContext)
    {
            this.webContext = webContext;
    }

    public int requestHttp(String url, String[] keys, String[] values)
	{
		HttpClient w4j= new HttpClient();
		Response res = null;
		// values needs at least keys.length entries; this loop runs outside the try, so a shorter
		// array throws to the caller.
		PostParameter[] params = new PostParameter[keys.length];

		for (int i = 0; i < keys.length; i++) {
			params[i] = new PostParameter(keys[i], values[i]);
		}

		try
		{
			// A null url skips the call, which leaves res null, so the method returns 3.
			if(url != null && params != null)
			{
				res = w4j.post(url, params, false);
			}
		}
		catch (WeiboException w)
		{
			w.printStackTrace();
			return 4;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return 5;
		}

		if(res == null)
		{
			return 3;
		}

		try 
		{
			String info = res.asString();

			if (info == null)
			{
				return 3;
			}

			setWebContext(info);
		} 
		catch (WeiboException w)
		{
			w.printStackTrace();
			return 4;
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return 5;
		}

		// The codes are: 1 success, 3 no response or a null body, 4 a library exception, 5 any
		// other exception.
		return 1;
	}

	public int requestHttp(String url, String[] keys, String[] values, int times)
	{
		int n = times;
		int httpE = 0;

		// Runs at most times+1 attempts: times 2 allows 3 tries, and a negative value makes no
		// attempt and returns 0.
		while(n>=0)
		{
			n--;
			httpE = requestHttp(url, keys, values);

			if(httpE == 1)
			{
				break;
			}
		}

		return httpE;
	}

	public JSONObject requestHttpGet(String url)
	{
		HttpClient w4j= new HttpClient();
		w4j.setToken("kke");

		JSONObject jj = null;

		try
		{
			Response res = w4j.get(url);
			jj = res.asJSONObject();
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}

		return jj;
	}

	public JSONObject requestHttpPost(String url, PostParameter[] postPar, String token)
	{
		HttpClient w4j= new HttpClient();
		JSONObject jj = null;
		Response res = null;

		try 
		{
			if(token == null)
			{
				res = w4j.post(url, postPar, false);
			}
			else
			{
				w4j.setToken(token);
				res = w4j.post(url, postPar, true);
			}

			jj = res.asJSONObject();
		}
		catch (WeiboException e)
		{
			e.printStackTrace();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}

		return jj;
	}
}
