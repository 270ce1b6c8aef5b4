#!/usr/bin/python3
# Plain stand-in for the discovery server's bin/testssh.py (installed there by
# stubs/dist/install-tools.sh): tests SSH access from the server to a host with the server's access
# list. It reads the access entries of the server stand-in (REST, as the given user), and tries each
# host credential (HostAuth) in turn with the machine's ssh client, running the given command on the
# host: a password entry logs in with its user and password, a key entry (authtype authType_pki) with
# the keys in /home/taddmusr/.ssh and its password as their passphrase. It prints what each try
# answered and ends at the first that works.
#
# Usage: testssh.py -u <user> -p <password> <host> <command> [<argument>...]
# Exit code: 0 a credential worked, 1 none did (or none was found, or the server refused), 2 usage.
import getopt
import glob
import os
import subprocess
import sys

sys.dont_write_bytecode = True
sys.path.insert(0, '/opt/ibm/taddm/dist/lib/standin')
import standin

KEYS_DIR = '/home/taddmusr/.ssh'
ASKPASS = 'TESTSSH_ASKPASS'


def host_credentials(server):
    """The HostAuth entries of the access list: (name, user, password, authtype, scope set name)."""
    found = []
    for guid, cls, modified, e in standin.objects(server.query('select * from AccessEntry')):
        auth = standin.text(e, 'authClassName') or ''
        if auth.split('.')[-1] != 'HostAuth':
            continue
        props = {}
        for holder in e:
            if holder.tag.split('}')[-1] == 'properties':
                props = {p.tag.split('}')[-1]: (p.text or '').strip() for p in holder}
        found.append((standin.text(e, 'name'), props.get('username'), props.get('password', ''),
                      props.get('authtype', ''), props.get('scopename')))
    return found


def try_ssh(host, user, password, pki, command):
    """Runs the command on the host as the user: (exit code, output)."""
    cmd = ['ssh', '-n', '-o', 'StrictHostKeyChecking=no', '-o', 'UserKnownHostsFile=/dev/null',
           '-o', 'ConnectTimeout=15', '-o', 'NumberOfPasswordPrompts=1', '-o', 'LogLevel=ERROR']
    if pki:
        keys = [k for k in sorted(glob.glob(os.path.join(KEYS_DIR, '*')))
                if os.path.isfile(k + '.pub') and not k.endswith('.pub')]
        if not keys:
            return 255, 'no private key in %s' % KEYS_DIR
        cmd += ['-o', 'PreferredAuthentications=publickey', '-o', 'IdentitiesOnly=yes']
        for k in keys:
            cmd += ['-i', k]
    else:
        cmd += ['-o', 'PreferredAuthentications=password,keyboard-interactive', '-o', 'PubkeyAuthentication=no']
    cmd += ['-l', user, host] + command
    # ssh asks this script itself for the password (or passphrase), see main
    env = dict(os.environ, SSH_ASKPASS=os.path.abspath(__file__), SSH_ASKPASS_REQUIRE='force')
    env[ASKPASS] = password
    try:
        done = subprocess.run(cmd, stdin=subprocess.DEVNULL, stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
                              env=env, timeout=60)
    except subprocess.TimeoutExpired:
        return 255, 'no answer within 60 seconds'
    return done.returncode, done.stdout.decode('utf-8', 'replace').strip()


def main(argv):
    if ASKPASS in os.environ:
        # called by ssh as its SSH_ASKPASS program: answer the prompt with the password
        print(os.environ[ASKPASS])
        return 0
    try:
        opts, rest = getopt.getopt(argv, 'u:p:')
    except getopt.GetoptError as e:
        print(e)
        rest, opts = [], []
    opts = dict(opts)
    if '-u' not in opts or '-p' not in opts or len(rest) < 2:
        print('Usage: testssh.py -u <user> -p <password> <host> <command> [<argument>...]')
        return 2
    host, command = rest[0], rest[1:]
    server = standin.Server(opts['-u'], opts['-p'])
    try:
        credentials = host_credentials(server)
    except standin.Refused as e:
        print('The access list cannot be read: %s' % e)
        return 1
    if not credentials:
        print('The access list holds no host credential (HostAuth): SSH to %s not tried.' % host)
        return 1
    for name, user, password, authtype, scope in credentials:
        pki = authtype == 'authType_pki'
        print('Trying access entry "%s"%s: %s@%s with %s' % (name, ' (scope set %s)' % scope if scope else '',
                                                           user, host, 'SSH keys' if pki else 'password'))
        if not user:
            print('  skipped: the entry has no user name')
            continue
        rc, output = try_ssh(host, user, password, pki, command)
        for line in output.splitlines():
            print('  ' + line)
        if rc == 0:
            print('SSH to %s as %s succeeded with access entry "%s".' % (host, user, name))
            return 0
        print('  failed (ssh exit code %d)' % rc)
    print('SSH to %s failed with every host credential of the access list.' % host)
    return 1


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
