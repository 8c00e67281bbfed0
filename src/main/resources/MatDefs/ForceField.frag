#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform sampler2D m_ColorMap;
uniform vec4 m_Color;

varying vec2 texCoord;

void main() {
    gl_FragColor = m_Color * texture2D(m_ColorMap, texCoord);
}
