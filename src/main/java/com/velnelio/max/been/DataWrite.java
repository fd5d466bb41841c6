/*
 * Builds a fixed 20-byte command frame from one byte per setting. InitDataBufForTest fills every
 * encoded field from the current clock and fixed defaults, the set methods then overwrite groups
 * of fields, and encodeData lays the fields out in order after the 0xAA start byte and appends a
 * checksum. Call InitDataBufForTest before encodeData, because an encoded field nobody set stays
 * at Java's default of zero.
 */
package com.velnelio.max.been;

import java.util.Calendar;

public class DataWrite {
	/**
	 * Start marker, always written as byte 0 of the encoded frame.
	 */
	byte UpdateFrameStart = (byte) 0xAA;
	byte UpdateCommand;
	byte UpdateYear;
	byte UpdateMonth;
	byte UpdateDay;
	byte UpdateHour;
	byte UpdateMin;
	byte UpdateSec;
	byte UpdateHeight;
	byte UpdateWeight;
	byte UpdateStepLength;
	byte UpdateAlarmClockDay;
	byte UpdateAlarmHour;
	byte UpdateAlarmMin;
	byte UpdateAlarmInterval;
	byte UpdateRemindDay;
	byte UpdateRemindStartHour;
	byte UpdateRemindStopHour;
	byte UpdateRemindInterval;
	byte UpdateDayExerciseTarget;
	byte UpdateFrameStop = (byte) 0xBB;
	
	public void InitDataBufForTest() {
		/*
		 * 组织数据命令
		 */
		UpdateCommand = (byte) 0x00;
		Calendar c = Calendar.getInstance();
		// 设置年
		UpdateYear = (byte) (c.get(Calendar.YEAR) - 2000);
		// 设置月
		UpdateMonth = (byte) (c.get(Calendar.MONTH) + 1);
		// 设置日
		UpdateDay = (byte) c.get(Calendar.DAY_OF_MONTH);
		// 设置时
		UpdateHour = (byte) c.get(Calendar.HOUR_OF_DAY);
		// 设置分
		UpdateMin = (byte) c.get(Calendar.MINUTE);
		// / 设置身高
		UpdateHeight = (byte) 0xB4;
		// 设置体重70.0kg
		UpdateWeight = (byte) 0x46;
		// 设置步长0.5m
		UpdateStepLength = (byte) 0x32;
		UpdateAlarmClockDay = (byte) 0xFF;
		// 设置时
		UpdateAlarmHour = (byte) 0x06;
		// 设置分
		UpdateAlarmMin = (byte) 0x00;

		
		UpdateAlarmInterval = (byte) 0x1E;//30min

	
		UpdateRemindDay = (byte) 0xFF;
		
		UpdateRemindStartHour = (byte) 0x09;
		
		UpdateRemindStopHour = (byte) 0x13;
		
		UpdateRemindInterval = (byte) 0x1E;
		
		UpdateDayExerciseTarget = (byte) 0x05;
	}
	public byte[] encodeData(){
		// Layout: byte 0 start marker, bytes 1 to 18 settings in field order, byte 19 checksum.
		byte[] data = new byte[20];
		data[0]=UpdateFrameStart;
		data[1]=UpdateCommand;
		data[2]=UpdateYear;
		data[3]=UpdateMonth;
		data[4]=UpdateDay;
		data[5]=UpdateHour;
		data[6]=UpdateMin;
		data[7]=UpdateHeight;
		data[8]=UpdateWeight;
		data[9]=UpdateStepLength;
		data[10]=UpdateAlarmClockDay;
		data[11]=UpdateAlarmHour;
		data[12]=UpdateAlarmMin;
		data[13]=UpdateAlarmInterval;
		data[14]=UpdateRemindDay;
		data[15]=UpdateRemindStartHour;
		data[16]=UpdateRemindStopHour;
		data[17]=UpdateRemindInterval;
		data[18]=UpdateDayExerciseTarget;
		// Checksum: unsigned sum of bytes 0..18, modulo 256
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			// Java bytes are signed, so a negative byte is lifted by 256 to its unsigned value;
			// the start byte 0xAA reads as -86 and adds 170.
			if (data[i] >= 0) {
				sum += data[i];
			} else {
				sum = sum + 256 + data[i];
			}
		}
		// sum % 256 lies in 0 to 255; the cast keeps the same bit pattern, so 200 is stored as
		// -56.
		data[19] = (byte) (sum % 256);
		return data;
	}

	// Setters for ParserHelper.requestAllData; any field left alone keeps its InitDataBufForTest value.
	public void setCommand(int command) {
		UpdateCommand = (byte) command;
	}

	/**
	 * Each int is cut to its low 8 bits, so a height of 300 is sent as 44.
	 */
	public void setBody(int height, int weight, int stepLength) {
		UpdateHeight = (byte) height;
		UpdateWeight = (byte) weight;
		UpdateStepLength = (byte) stepLength;
	}

	public void setAlarm(int dayMask, int hour, int minute, int duration) {
		UpdateAlarmClockDay = (byte) dayMask;
		UpdateAlarmHour = (byte) hour;
		UpdateAlarmMin = (byte) minute;
		UpdateAlarmInterval = (byte) duration;
	}

	public void setRemind(int dayMask, int startHour, int stopHour, int interval) {
		UpdateRemindDay = (byte) dayMask;
		UpdateRemindStartHour = (byte) startHour;
		UpdateRemindStopHour = (byte) stopHour;
		UpdateRemindInterval = (byte) interval;
	}

	public void setDayExerciseTarget(int target) {
		UpdateDayExerciseTarget = (byte) target;
	}
}
