/*
 * Enumerates device roles, each pairing a numeric type code with a default service port, and maps
 * codes or ordinals back to constants.
 */
package com.elsaDex.hbms.protocol;

/**
 * Description：公共服务的服务设备类型
 */
public enum DeviceType {

	/**
	 * Ordinals follow declaration order, from Player at 0 to EmbededSrc at 5, and
	 * getDeviceTypeByOrder depends on this order.
	 */
	Player(1 , 6000), MusicServer(2 , 5000),

	Coordinator(4 , 7000),

	Controller(0x10 , 9000),

	Adapter(8 , 8000),

	EmbededSrc(0x20 , 5000),
	;

	private int type;
    private int mServicePort;//服务端口

	@Override
	public String toString() {
		return name();
	}

	private DeviceType(int type , int port) {
		this.type = type;
        mServicePort = port ;
	}

    public int getServicePort() {
        return mServicePort;
    }

    /**
     * Changes the port on the shared constant, so every user of this type sees it.
     */
    public DeviceType setServicePort(int mServicePort) {
        this.mServicePort = mServicePort;
        return this;
    }

    public int getDeviceType() {
		return type;
	}

	public void setDeviceType(int type) {
		this.type = type;
	}

    /**<Description>：根据设备类型数字，返回设备类型枚举
     * @param type
     * @return
     */
	public static DeviceType getDeviceTypeByType(int type) {
		DeviceType ret = null;
		for (int i = 0; i < DeviceType.values().length; i++) {
			if (DeviceType.values()[i].getDeviceType() == type) {
				ret = DeviceType.values()[i];
				break;
			}
		}
		return ret;
	}

	/**
	 * An out-of-range order throws ArrayIndexOutOfBoundsException.
	 */
	public static DeviceType getDeviceTypeByOrder(int order) {
		return DeviceType.values()[order];
	}

	public static void main(String[] args) {
		DeviceType type = DeviceType.Player;
		System.out.println(type.ordinal());
		System.out.println(Enum.valueOf(DeviceType.class, "Player"));
	}
}
