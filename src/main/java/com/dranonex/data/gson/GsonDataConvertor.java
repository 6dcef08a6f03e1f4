/*
 * Implements DataConvertor on top of a single Gson instance. It parses JSON text or streams into
 * GsonMapper, GsonArray, beans or lists, and turns objects back into JSON text or bytes. Every
 * method reads the gson field at call time, so replacing it with setGson changes all later
 * conversions.
 */
package com.dranonex.data.gson;

import com.ejlchina.data.Array;
import com.ejlchina.data.DataConvertor;
import com.ejlchina.data.Mapper;
import com.ejlchina.data.gson.GsonArray;
import com.ejlchina.data.gson.GsonMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * DataConvertor 的 Gson 实现
 */
public class GsonDataConvertor implements DataConvertor {
	
	/**
	 * Shared by all conversions. The no-argument constructor fills it with a Gson built with
	 * default settings.
	 */
	private Gson gson;
	
	public GsonDataConvertor() {
		this(new Gson());
	}
	
	public GsonDataConvertor(Gson gson) {
		this.gson = gson;
	}

	@Override
	public Mapper toMapper(InputStream in, Charset charset) {
		// Each stream is decoded with the given charset and read as a JSON object. The stream is
		// not closed here.
		return new GsonMapper(gson.fromJson(new InputStreamReader(in, charset), JsonObject.class));
	}
	
	@Override
	public Mapper toMapper(String json) {
		return new GsonMapper(gson.fromJson(json, JsonObject.class));
	}

	@Override
	public Array toArray(InputStream in, Charset charset) {
		// Reads the stream as a top-level JSON array. The result is wrapped in GsonArray.
		return new GsonArray(gson.fromJson(new InputStreamReader(in, charset), JsonArray.class));
	}

	@Override
	public Array toArray(String json) {
		return new GsonArray(gson.fromJson(json, JsonArray.class));
	}

	@Override
	public byte[] serialize(Object data, Charset charset) {
		// The text comes from serialize(Object) and is then encoded with the given charset. For
		// example, a GsonMapper gives its toString text as bytes.
		return serialize(data).getBytes(charset);
	}
	
	@Override
	public String serialize(Object data) {
		// GsonMapper and GsonArray produce their text through their own toString, rather than
		// having Gson reflect over the wrapper objects.
		if (data instanceof GsonMapper || data instanceof GsonArray) {
			return data.toString();
		}
		return gson.toJson(data);
	}

	@Override
	public <T> T toBean(Type type, InputStream in, Charset charset) {
		return gson.fromJson(new InputStreamReader(in, charset),  type);
	}

	@Override
	public <T> T toBean(Type type, String json) {
		return gson.fromJson(json, type);
	}

	@Override
	public <T> List<T> toList(Class<T> type, InputStream in, Charset charset) {
		// TypeToken.getArray turns a Class T into the type T[]. Gson parses the JSON array into
		// that array, and Arrays.asList returns a fixed-size list backed by it.
		return Arrays.asList(gson.fromJson(new InputStreamReader(in, charset), TypeToken.getArray(type).getType()));
	}

	@Override
	public <T> List<T> toList(Class<T> type, String json) {
		return Arrays.asList(gson.fromJson(json, TypeToken.getArray(type).getType()));
	}

	public Gson getGson() {
		return gson;
	}

	/**
	 * Takes effect for the next call of any conversion method.
	 */
	public void setGson(Gson gson) {
		this.gson = gson;
	}

}
