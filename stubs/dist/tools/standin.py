# Part of the plain stand-ins of the discovery server's command-line tools and of the db2 command
# (stubs/dist/tools, installed by stubs/dist/install-tools.sh into /opt/ibm/taddm/dist/lib/standin):
# their settings and their client of the server stand-in's REST API (HTTP Basic, on 127.0.0.1).
import base64
import urllib.error
import urllib.parse
import urllib.request
import xml.etree.ElementTree as ET

HOME = '/opt/ibm/taddm/dist'
SETTINGS = HOME + '/etc/standin-tools.properties'
XSI_TYPE = '{http://www.w3.org/2001/XMLSchema-instance}type'


def settings():
    """The tools' settings (server.port, server.user, server.password, db.name) as a dict."""
    result = {}
    with open(SETTINGS, encoding='utf-8') as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#') and '=' in line:
                key, value = line.split('=', 1)
                result[key.strip()] = value.strip()
    return result


class Refused(Exception):
    """The server refused a request (HTTP status and text) or could not be reached (code 0)."""

    def __init__(self, code, text):
        Exception.__init__(self, ('HTTP %d: %s' % (code, text)) if code else text)
        self.code = code


class Server:
    """The server stand-in, reached as one user."""

    def __init__(self, user, password, port=None):
        self.port = int(port if port is not None else settings()['server.port'])
        pair = ('%s:%s' % (user, password)).encode('utf-8')
        self.auth = 'Basic ' + base64.b64encode(pair).decode('ascii')

    def call(self, method, path, params=None):
        url = 'http://127.0.0.1:%d%s' % (self.port, urllib.parse.quote(path))
        if params:
            url += '?' + urllib.parse.urlencode(params)
        request = urllib.request.Request(url, method=method, headers={'Authorization': self.auth})
        try:
            with urllib.request.urlopen(request, timeout=120) as answer:
                return answer.read().decode('utf-8')
        except urllib.error.HTTPError as e:
            raise Refused(e.code, e.read().decode('utf-8', 'replace').strip())
        except (urllib.error.URLError, OSError) as e:
            raise Refused(0, 'The discovery server at 127.0.0.1:%d cannot be reached (%s)'
                          % (self.port, getattr(e, 'reason', e)))

    def query(self, mql):
        """The results document (XML) of an MQL query."""
        return self.call('GET', '/rest/model/MQLQuery', {'query': mql, 'feed': 'xml'})

    def delete(self, guid):
        return self.call('DELETE', '/rest/model/ModelObject/' + guid)


def objects(results):
    """The top-level objects of a results document: (guid, class name, lastModified, element)."""
    found = []
    for e in ET.fromstring(results):
        cls = e.get(XSI_TYPE, '')
        cls = cls.split(':', 1)[1] if ':' in cls else cls
        found.append((e.get('guid'), cls, int(e.get('lastModified') or 0), e))
    return found


def text(element, name):
    """The text of a child element (by local name) of an object element; None if it has none."""
    for child in element:
        if child.tag.split('}')[-1] == name:
            return (child.text or '').strip()
    return None


def tables(server):
    """The tables of the server's database: one per model class that holds objects (the upper-case
    short class name), in schema DB2INST1."""
    names = set()
    for guid, cls, modified, e in objects(server.query('select * from ModelObject')):
        names.add(cls.split('.')[-1].upper())
    return sorted(names)
