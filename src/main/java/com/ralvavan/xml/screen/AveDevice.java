/*
 * Plain holder for one target device's name, type, version, text scale, width and height. Fields
 * are set one by one through setters and read back unchanged, and the floats stay 0 until set.
 */
package com.ralvavan.xml.screen;

public class  AveDevice
{
        private String	_name;
        private String	_type;
        private String	_version;
        /**
         * Scale factor for text; it stays 0 if never set, so callers that multiply by it get 0.
         */
        private float _scaleText;
        private float _width;
        private float _height;
        
        public AveDevice(){}

        public float	getHeight()
        {
        	return _height;
        }
        
        public String	getName()
        {
        	return _name;
        }
        
        
        public float	getScaleText()
        {
        	return _scaleText;
        }
        
        
        public String	getType()
        {
        	return _type;
        }
        
        
        public String	getVersion()
        {
        	return _version;
        }
        
        public float	getWidth()
        {
        	return _width;
        }

        public void setHeight(float value)
        {
        	_height = value;
        }
        
        public void setName(String s)
        {
        	_name = s;
        }
        
        public void	setScaleText(float value)
        {
        	_scaleText = value;
        }
        
        public void setType(String s)
        {
        	_type = s;
        }
        
        public void setVersion(String s)
        {
        	_version = s;
        }
        
        public void setWidth(float value)
        {
        	_width = value;
        }

}
