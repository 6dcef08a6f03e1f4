/*
 * Models one displayed metric. Its type picks a short title and the QuasavexSDK reading that
 * updateContent fetches. updateContent stores the reading as text in content and, for some types,
 * maps it against maxvalue into a colour level from 0 to 3. Callers set maxvalue before
 * refreshing, then call updateContent on each cycle and read getContent and getLevel.
 */
package com.brilerel.metric;

import com.brilerel.vrlib.QuasavexSDK;

public class Word {
	public enum MetricType{
		NONE,CPU, GPU,FPS,GPUT,CPUT,SINGLEPASS,FFR,EBW,EBH,USEDMEMORY,AMEM
	}

	public int level = 0;// 0 绿色，1 黄色，2 橙色，3 红色
	public String title;
	private String content = "0.0";
	public int maxvalue = 0;//最大数据
	/**
	 * Fixed by the constructor; it drives both getTitle and updateContent.
	 */
	MetricType type = MetricType.NONE;
	public Word(MetricType type){
		this.type = type;
	}
	public String getContent() {
		return content;
	}

	public int getLevel() {
		return level;
	}

	public int getMaxvalue(){
		return maxvalue;
	}

	/**
	 * The label comes only from the type, not the title field, and NONE yields "none".
	 */
	public String getTitle() {
		String result = "none";
		switch (type){
			case CPU:
				result = "CPU";
				break;
			case GPU:
				result = "GPU";
				break;
			case FPS:
				result = "FPS";
				break;
			case GPUT:
				result = "GPU T";
				break;
			case CPUT:
				result = "CPU T";
				break;
			case SINGLEPASS:
				result = "SLP";
				break;
			case FFR:
				result = "FRL";
				break;
			case EBW:
				result = "EBW";
				break;
			case EBH:
				result = "EBH";
				break;
			case USEDMEMORY:
				result = "U MEM";
				break;
			case AMEM:
				result = "A MEM";
				break;
			default:
				break;
		}
		return result;
	}

	public void setContent(String content) {
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setMaxvalue(int value){
		this.maxvalue = value;
	}

	public void setTitle(String title) {
	}

	/**
	 * Uses quarter bands of maxvalue for metrics where a lower value is worse. With maxvalue 60, a
	 * value of 10 gives 3, 20 gives 2, 40 gives 1, and 50 gives 0. A value exactly on a boundary
	 * such as 30 takes the earlier band, 2.
	 */
	public void switchLowvalue(float value,float maxvalue){
		if (value < (maxvalue / 4)) {
			level = 3;
		}else if (value >= (maxvalue / 4) && value <= (maxvalue * 2 / 4)){
			level = 2;
		}else if (value >= (2*maxvalue / 4) && value <= (maxvalue * 3 / 4)){
			level = 1;
		}else {
			level = 0;
		}
	}

	/**
	 * Uses the same quarter bands, but a higher value is worse. With maxvalue 100, a value of 20
	 * gives 0, 50 gives 1, 60 gives 2, and 80 gives 3. With the default maxvalue of 0, any
	 * positive value gives 3.
	 */
	public void switchvalue(float value,float maxvalue){
		if (value < (maxvalue/4)) {
			level = 0;
		}else if (value >= (maxvalue/4) && value <= (maxvalue * 2/4)){
			level = 1;
		}else if (value >= (2*maxvalue/4) && value <= (maxvalue * 3/4)){
			level = 2;
		}else {
			level = 3;
		}
	}

	/**
	 * Each call queries the SDK afresh and overwrites content. SINGLEPASS, EBW, EBH and both
	 * memory types leave the level unchanged.
	 */
	public String  updateContent(){
		switch (type){
			case CPU:{
				float value = QuasavexSDK.getCpuUsage();
				switchvalue(value,maxvalue);
				content = PanelTool.formatFloat(value);
				break;
			}
			case GPU:
				float value = QuasavexSDK.getGpuUsage();
				// Unlike CPU, the raw float text is shown without formatting.
				content = value+"";
				switchvalue(value,maxvalue);
				break;
			case FPS: {
				int fps = QuasavexSDK.getFPS();
				content = fps + "";
				// FPS uses the inverted bands, so a low frame rate turns red.
				switchLowvalue((fps / (1.0f)), maxvalue);
				break;
			}
			case GPUT: {
				content = QuasavexSDK.getGpuTemperature(1)+"";
				// The reading is turned into text first and then parsed back for banding, so the
				// displayed text and the banded value match.
				float temperature = Float.parseFloat(content);
				switchvalue(temperature, maxvalue);
				break;
			}
			case CPUT: {
				content =  QuasavexSDK.getCpuTemperature(7)+"";
				float temperature = Float.parseFloat(content);
				switchvalue(temperature, maxvalue);
				break;
			}
			case SINGLEPASS:
				content =  QuasavexSDK.getSinglePass()+"";
				break;
			case FFR: {
				content = QuasavexSDK.getFOVLevel() + "";
				// The level uses the FOV level plus one, while the displayed text is the plain
				// level.
				float fovLevel = (QuasavexSDK.getFOVLevel() + 1) / 1.0f;
				switchvalue(fovLevel, maxvalue);
				break;
			}
			case EBW: {
				content = QuasavexSDK.getEBW()+"";
				break;
			}
			case EBH: {
				content =   QuasavexSDK.getEBH()+"";
				break;
			}
			case USEDMEMORY:
				// Shown scaled down by 1024.
				content = (QuasavexSDK.getMemory() / 1024)+"";
				break;
			case AMEM:
				content = (QuasavexSDK.getAvailableMemory() / 1024)+"";
				break;
			default:
				content  = "none";
		}
		return content;
	}
}
