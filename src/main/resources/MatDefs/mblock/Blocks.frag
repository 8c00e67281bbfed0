#import "Common/ShaderLib/GLSLCompat.glsllib"

uniform vec4 m_Color;

varying float shade;

void main() {
    gl_FragColor = vec4(m_Color.rgb * shade, m_Color.a);
}
